// Stand-in for org.nanohttpd.protocols.http.HTTPSession (NanoHTTPD 3.x), written from this app's calls.
// It wraps a request of the served NanoHTTPD 2.3.1 and keeps the response the app produced for it.
package org.nanohttpd.protocols.http;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;
import java.util.Map;

/**
 * NanoHTTPD 3.x sessions read the socket themselves; this one only wraps a 2.3.1 request.
 */
public class HTTPSession {

    private final NanoHTTPD.IHTTPSession session;
    private NanoHTTPD.Response response;

    /**
     * Wraps the request that NanoHTTPD 2.3.1 hands to {@code serve(IHTTPSession)}.
     * @param session the NanoHTTPD 2.3.1 request.
     */
    public HTTPSession(NanoHTTPD.IHTTPSession session) {
        this.session = session;
    }

    public String getUri() {
        return session.getUri();
    }

    public Map<String, List<String>> getParameters() {
        return session.getParameters();
    }

    /**
     * The response to return from {@code NanoHTTPD.serve}: the last one sent through
     * {@code Response.sender} or {@link #setResponse}; null if nothing was sent.
     */
    public NanoHTTPD.Response getResponse() {
        return response;
    }

    /** Answers the request with a NanoHTTPD 2.3.1 response made directly (e.g. a file download or a refusal). */
    public void setResponse(NanoHTTPD.Response response) {
        this.response = response;
    }
}
