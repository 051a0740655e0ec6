/*
 * Runs a loopback-only HTTP server whose thread accepts one connection at a time, answers each GET
 * with a 200 HTML header, and then hands the request to the callback registered in the chore map
 * under the URL path. Each request gets a fresh IntrinsicRequest holding a UTF-8 writer over the
 * socket stream, the parsed URI and the activity. Callbacks write either through that writer or
 * directly to the raw out stream. Of the callbacks defined here, two stream bundled HTML assets
 * and one renders a large map of section runs for the current run.
 */
package com.talvalix.planarinfinity;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/** A small built-in HTTP server on port 7999 that serves the app's intrinsic Web pages.
 *
 * <p>Each GET request's path (without the leading slash) is looked up in {@link Chore#choreMap}
 * and the first registered chore renders the page.<p>
 */
class IntrinsicRequest {
    final Writer writer;
    final Uri uri;
    final IMainActivity main;
    /**
     * Set by serveWebPageHandler right after construction; the asset-streaming chores write raw
     * bytes here instead of through the writer.
     */
    OutputStream out;

    /** A "form" or page used to render user documentation */
    static final Chore.Callback<IntrinsicRequest> PRO_DOCUMENTATION_CHORE =
            request -> {
                Engineering.streamAsset(request.main, request.out, "PlanarInfinity0.html");
                return true;
            };

    static final Chore.Callback<IntrinsicRequest> FLIP_DOCUMENTATION_CHORE =
            request -> {
                Engineering.streamAsset(request.main, request.out, "PlanarInfinity1.html");
                return true;
            };

    static final Chore.Callback<IntrinsicRequest> RENDER_LARGE_MAP_CHORE =
            request -> {
                Writer writer = request.writer;
                // Gathers section runs from every database for the current run; with no current
                // run or no runs found, nothing is written and the response body stays empty after
                // the header.
                List sectionRuns = new ArrayList<>();
                Run requestedRun = request.main.getCurrentRun();
                if (requestedRun != null) {
                    for (String key : DataAccessObject.databases.keySet()) {
                        Collections.addAll(sectionRuns, DataAccessObject.findAndLoadSectionRuns(key, 0, requestedRun, -1, false));
                    }
                }
                if (!sectionRuns.isEmpty()) {
                    String html = CombinedTestSectionsReport.renderLargeMap(requestedRun, writer, sectionRuns, null);
                    // This callback runs on the server thread, so the status bar update is posted
                    // to the UI thread.
                    request.main.runOnUiThread(() -> request.main.setGreenStatusBarWithHTML(html));
                }
                return true;
            };

    /** Starts the intrinsic Web server on port 7999 in a background thread. */
    static void launchIntrinsicServer(final IMainActivity main) {
        new Thread(() -> httpServer(main)).start();
    }

    static void httpServer(IMainActivity main) {
        // Binding to the loopback address with a backlog of 50 means only on-device clients can
        // connect.
        try (ServerSocket serverSocket = new ServerSocket(7999, 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                // The socket and its stream are closed after each request, so every connection
                // serves exactly one request.
                try (Socket socket = serverSocket.accept();
                     OutputStream outputStream = socket.getOutputStream()) {
                    InputStream inputStream = socket.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line = reader.readLine();
                    // An empty or non-GET first line gets no response at all before the connection
                    // closes.
                    if (line != null && line.startsWith("GET")) {
                        outputStream.write("HTTP/1.1 200 OK\r\n".getBytes());
                        outputStream.write("Content-Type: text/html; charset=UTF-8\r\n\r\n".getBytes());
                        // Process the GET request
                        serveWebPageHandler(line, outputStream, main);
                    }
                } catch (IOException e) {
                    // Per-connection errors are logged and the loop continues; once the server
                    // socket is closed, rethrowing ends the loop.
                    if (serverSocket.isClosed()) {
                        throw e;
                    }
                    Log.w("PLANAR_INFINITY", "Error serving an intrinsic Web page", e);
                }
            }
        } catch (IOException ioe) {
            String message = ioe.getMessage();
            // If binding fails because the port is already taken, the thread ends without an error
            // log.
            if (message == null || !message.contains("EADDRINUSE (Address already in use)")) {
                Log.e("PLANAR_INFINITY", "Error serving intrinsic Web pages", ioe);
            }
        }
    }

    static void serveWebPageHandler(String line, OutputStream outputStream, final IMainActivity main) throws IOException {
        // For "GET /page?x=1 HTTP/1.1" this gives href "/page?x=1", whose path "/page" becomes the
        // lookup key "page".
        String href = line.split(" ")[1];
        Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
        IntrinsicRequest t = new IntrinsicRequest(writer, Uri.parse(href), main);
        t.out = outputStream;
        String s = t.uri.getPath();
        if (s != null && s.startsWith("/")) {
            s = s.substring(1);
        }
        // Only the first callback in the list runs, and its boolean result is ignored; an unknown
        // key leaves an empty body.
        LinkedList<Chore.Callback> Upwork = Chore.choreMap.get(s);
        Iterator<Chore.Callback> upMan = Upwork == null ? null : Upwork.iterator();
        if (upMan != null && upMan.hasNext()) {
            upMan.next().run(t);
            // The flush pushes buffered writer output onto the socket before the caller closes the
            // stream.
            writer.flush();
        }
    }

    IntrinsicRequest(Writer writer, Uri uri, IMainActivity main) {
        this.writer = writer;
        this.uri = uri;
        this.main = main;
    }
}
