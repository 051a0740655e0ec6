/*
 * Serves a small set of HTML pages and actions on local port 7999 to the app's own Web views.
 * createIntrinsicWebServer registers five callbacks under path keys in Chore's map, then starts a
 * thread running httpServer. httpServer accepts one connection at a time and reads only the
 * request line. For a GET it writes a fixed 200 HTML header and passes the request to
 * serveWebPageHandler. That handler strips the leading slash from the URI path, looks up the
 * callback and runs it with a fresh instance holding the client writer, the raw output stream and
 * the parsed URI.
 */
package com.talvalix.planarinfinity;

import android.net.Uri;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.talvalix.planarinfinity.DataAccessObject.databases;
import static com.talvalix.planarinfinity.DataAccessObject.findAndLoadSectionRuns;
import static com.talvalix.planarinfinity.DatabaseBuilder.testDatabase;
import static com.talvalix.planarinfinity.SurveyState.app;

/**
 * Rudimentary HTTP Daemon for serving intrinsic Web pages.
 */
@SuppressWarnings("FieldCanBeLocal")
class IntrinsicHTTPD implements Chore.Cargo {
   /**
    * The Intrinsic Web Server listens on TCP/IP port 7999.
    */
   static final String INTRINSIC_SERVER_ADDRESS = "http://127.0.0.1:7999";
   /**
    * Streams the bundled asset straight to the raw output stream rather than the writer, so the
    * bytes go out unchanged.
    */
   static final Chore.Callback<IntrinsicHTTPD> PRO_DOCUMENTATION_CHORE = httpd -> {
      streamAsset(httpd.out, "planar_infinity_0.html");
   };
   static final Chore.Callback<IntrinsicHTTPD> FLIP_DOCUMENTATION_CHORE = httpd -> {
      streamAsset(httpd.out, "planar_infinity_1.html");
   };
   /**
    * Section runs are loaded from every open database relative to the current run; with no current
    * run, nothing is loaded or written and the status bar is left alone. The map text is also
    * shown in the green status bar, posted to the UI thread because this runs on the server
    * thread.
    */
   static final Chore.Callback<IntrinsicHTTPD> RENDER_LARGE_MAP_CHORE = httpd -> {
      Writer writer = httpd.writer;
      List<Run> allRuns = new ArrayList<>();
      Run currentRun = app.getCurrentRun();
      if(currentRun != null) {
         for(String key : databases.keySet()) {
            Collections.addAll(allRuns, findAndLoadSectionRuns(key, 0, currentRun, -1, false));
         }
      }
      if(! allRuns.isEmpty()) {
         String mapText = CombinedTestSectionsReport.renderLargeMap(currentRun, writer, allRuns, null);
         app.runOnUiThread(() -> app.setGreenStatusBarWithHTML(mapText));
      }
   };
   /**
    * Handles a request like to_tablet?run=...; a missing or empty run parameter does nothing.
    * Otherwise the handle gives a database key and run id, and on the UI thread the popups are
    * dismissed and that run is profiled. Only the headers are sent back.
    */
   static final Chore.Callback<IntrinsicHTTPD> TO_TABLET_CHORE = httpd -> {
      String runParam = httpd.uri.getQueryParameter("run");
      if(runParam == null || runParam.isEmpty()) return;
      RunHandle selectedRunHandle = new RunHandle(runParam);
      app.runOnUiThread(() -> {
         app.dismissAllPopups();
         app.profileRunById(selectedRunHandle.databaseKey, selectedRunHandle.runId);
      });
   };
   /**
    * Unlike the large-map chore, this loads runs even when the current run is null and passes true
    * as the last flag. The page goes through the writer together with a profile chart built from a
    * null argument.
    */
   static final Chore.Callback<IntrinsicHTTPD> SECTION_POPUP_CHORE = httpd -> {
      Writer writer = httpd.writer;
      List<Run> allRuns = new ArrayList<>();
      Run currentRun = app.getCurrentRun();
      for(String key : databases.keySet()) {
         Collections.addAll(allRuns, findAndLoadSectionRuns(key, 0, currentRun, -1, true));
      }
      CombinedTestSectionsReport.buildIntrinsicSectionWebPage(writer, allRuns, currentRun,
            LiveProfileChart.buildProfileChart(null));
   };

   /**
    * writer wraps the same client stream as out: text chores use writer, asset chores use out, and
    * serveWebPageHandler sets out after construction.
    */
   final Writer writer;
   final Uri uri;
   OutputStream out;

   IntrinsicHTTPD(Writer writer, Uri uri) {
      this.writer = writer;
      this.uri = uri;
   }

   /**
    * Launch a thread that runs {@link #httpServer()}.
    */
   static void launchIntrinsicServer() {
      // The server loop never returns, so it needs its own thread; a second launch while the port
      // is bound ends quietly in httpServer.
      new Thread(IntrinsicHTTPD::httpServer).start();
   }

   static void httpServer() {
      // When testDatabase is set, no socket is opened and the method returns at once. The
      // listening socket is closed only if the loop exits through an exception.
      if(testDatabase == null) try(ServerSocket serverSocket = new ServerSocket(7999)) {
         // Connections are served one after another on this thread, so a slow client holds up the
         // next. Each client socket and its stream are closed after one response, with no
         // keep-alive.
         while(true) try(Socket clientSocket = serverSocket.accept()) {
            try(OutputStream clientOut = clientSocket.getOutputStream()) {
               servePageToStream(clientSocket, clientOut);
            } catch(IOException clientException) {
               Engineering.log("Error serving intrinsic Web page", clientException);
            }
         }
      } catch (IOException ioException) {
         // An address-in-use failure, as when port 7999 is already bound by an earlier launch, is
         // not logged; any other failure, or one without a message, is.
         String message = ioException.getMessage();
         if(message == null || ! message.contains("EADDRINUSE (Address already in use)"))
            Engineering.log("Error serving intrinsic Web pages", ioException);
      }
   }

   static void servePageToStream(Socket host, OutputStream out) throws IOException {
      InputStream in = host.getInputStream();
      InputStreamReader inputReader = new InputStreamReader(in);
      BufferedReader requestReader = new BufferedReader(inputReader);
      // Only the request line is read; headers and body are ignored. A non-GET request or a
      // connection closed at once gets no response at all.
      String httpRequest = requestReader.readLine();
      if(httpRequest != null && httpRequest.startsWith("GET")) {
         // The 200 header is sent before the path is looked up, so an unknown path still gets 200
         // with an empty body. No Content-Length is sent; the body ends when the socket closes.
         String headers = "HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=UTF-8\r\n\r\n";
         out.write(headers.getBytes());
         serveWebPageHandler(httpRequest, out);
      }
   }

   static void serveWebPageHandler(String httpGet, OutputStream out) throws IOException {
      // For "GET /to_tablet?run=x HTTP/1.1" this yields "/to_tablet?run=x".
      String url = httpGet.split(" ")[1];
      Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
      IntrinsicHTTPD intrinsic = new IntrinsicHTTPD(writer, Uri.parse(url));
      intrinsic.out = out;
      String path = intrinsic.uri.getPath();
      // For example, "/section_popup" becomes "section_popup", the key given to Chore.addChore.
      if(path != null && path.startsWith("/")) path = path.substring(1);
      Chore.Callback callback = Chore.choreMap.get(path);
      if(callback == null) return;
      callback.run(intrinsic);
      // Text chores write through the OutputStreamWriter, and this flush sends what it still holds
      // before the socket closes. It is skipped when no callback matched.
      writer.flush();
   }

   /**
    * Write a Web resource to the HTTP-serving socket.
    *
    * @param out
    *    Stream to the client socket.
    * @param resourceName
    *    Asset name of the resource.
    */
   static void streamAsset(OutputStream out, String resourceName) {
      try(InputStream in = app.getAssets().open(resourceName)) {
         // Below API 33 the asset is copied with a manual buffer loop; from API 33 on,
         // InputStream.transferTo does the copy.
         if(Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            byte buffer[] = new byte[4090];
            int bytesRead;
            while((bytesRead = in.read(buffer)) > 0)
               out.write(buffer, 0, bytesRead);
         } else in.transferTo(out);
         // Flushing here sends the asset, since serveWebPageHandler flushes only its writer.
         out.flush();
      } catch(IOException ioException) {
         // Errors are logged, not thrown, so the client gets a short or empty body after the 200
         // header.
         Engineering.log("Error streaming " + resourceName, ioException);
      }
   }

   /**
    * The path keys are registered before the server thread starts, so even the first request can
    * find them.
    */
   static void createIntrinsicWebServer() {
      Chore.addChore("pro_documentation.html", PRO_DOCUMENTATION_CHORE);
      Chore.addChore("flip_documentation.html", FLIP_DOCUMENTATION_CHORE);
      Chore.addChore("render_large_map", RENDER_LARGE_MAP_CHORE);
      Chore.addChore("to_tablet", TO_TABLET_CHORE);
      Chore.addChore("section_popup", SECTION_POPUP_CHORE);
      launchIntrinsicServer();
   }
}
