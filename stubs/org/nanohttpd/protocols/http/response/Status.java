// Stand-in for org.nanohttpd.protocols.http.response.Status (NanoHTTPD 3.x), written from this app's calls.
package org.nanohttpd.protocols.http.response;

import fi.iki.elonen.NanoHTTPD;

/**
 * NanoHTTPD 3.x lists every HTTP status; this has two.
 */
public enum Status {
    OK(NanoHTTPD.Response.Status.OK),
    NOT_FOUND(NanoHTTPD.Response.Status.NOT_FOUND);

    final NanoHTTPD.Response.Status nano;

    Status(NanoHTTPD.Response.Status nano) {
        this.nano = nano;
    }

    /** @return the NanoHTTPD 2.3.1 status with the same code. */
    public NanoHTTPD.Response.Status toNano() {
        return nano;
    }
}
