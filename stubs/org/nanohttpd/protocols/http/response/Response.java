// Stand-in for org.nanohttpd.protocols.http.response.Response (NanoHTTPD 3.x), written from this app's calls,
// including sender(), which no NanoHTTPD release has. The HTTP work is left to the served NanoHTTPD 2.3.1:
// sender() collects the page body and hands a fixed-length NanoHTTPD 2.3.1 response to the session.
package org.nanohttpd.protocols.http.response;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import org.nanohttpd.protocols.http.HTTPSession;

/**
 * Unlike NanoHTTPD 3.x, where close() closes the body stream, close() here does nothing.
 */
public class Response implements Closeable {

    private final Status status;
    private final String mimeType;
    private final String text;

    private Response(Status status, String mimeType, String text) {
        this.status = status;
        this.mimeType = mimeType;
        this.text = (text == null) ? "" : text;
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, String txt) {
        return new Response(status, mimeType, txt);
    }

    /**
     * Writes the text given at creation and then whatever the lambda writes as the body, and gives the
     * session a NanoHTTPD 2.3.1 response with this status and mime type (body in UTF-8).
     */
    public void sender(HTTPSession session, Consumer<Writer> body) {
        StringWriter writer = new StringWriter();
        writer.write(text);
        body.accept(writer);
        byte[] bytes = writer.toString().getBytes(StandardCharsets.UTF_8);
        session.setResponse(NanoHTTPD.newFixedLengthResponse(status.toNano(), mimeType,
                new ByteArrayInputStream(bytes), bytes.length));
    }

    /** Nothing to release: the body was handed over in sender(). */
    @Override
    public void close() throws IOException {
    }
}
