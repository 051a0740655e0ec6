/*
 * Writes a folder recursively into a zip file. zipFolder opens the output and passes the folder,
 * under its own name, to zipFile. zipFile skips hidden files and writes a slash-terminated entry
 * for each directory before recursing into its children. It copies each regular file through a 1
 * KB buffer.
 */
package com.talvalix.planarinfinity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static void zipFolder(File folder, File fileZip) throws IOException {

        FileOutputStream fileOutputStream = new FileOutputStream(fileZip);
        ZipOutputStream zipOutputStream = new ZipOutputStream(fileOutputStream);

        // Entries are rooted at the folder's name, so a folder "data" holding "a.txt" yields the
        // entries "data/" and "data/a.txt".
        zipFile(folder, folder.getName(), zipOutputStream);

        zipOutputStream.close();
        fileOutputStream.close();
    }

    static void zipFile(File fileToZip, String fileName, ZipOutputStream zipOut) throws IOException {

        if (fileToZip.isHidden())
            return;

        if (fileToZip.isDirectory()) {
            if (fileName.endsWith("/"))
                zipOut.putNextEntry(new ZipEntry(fileName));
            else
                zipOut.putNextEntry(new ZipEntry(fileName + "/"));
            zipOut.closeEntry();
            File[] files = fileToZip.listFiles();
            if (files != null)
                for (File childFile : files)
                    zipFile(childFile, fileName + "/" + childFile.getName(), zipOut);
        }
        else {
            FileInputStream fileIn = new FileInputStream(fileToZip);
            zipOut.putNextEntry(new ZipEntry(fileName));
            byte[] buffer = new byte[1024];
            int length;
            // The loop ends when read returns -1 at the end of the file.
            while ((length = fileIn.read(buffer)) >= 0) {
                zipOut.write(buffer, 0, length);
            }
            fileIn.close();
        }
    }
}
