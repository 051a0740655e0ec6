package com.talvalix.planarinfinity;

import java.time.Instant;

import org.json.JSONObject;

/** Signal is a small chunk of JSON data stamped with the time it was created. */
public final class Signal {

    /** The message in JSON format. */
    JSONObject message;
    /** The local time when the signal was created. */
    Instant timeStamp;

    /**
     * The time stamp is taken at construction, not when the message was built.
     */
    public Signal (JSONObject input) {
        message = input;
        timeStamp = Instant.now();
    }

}
