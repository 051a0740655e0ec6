/*
 * Holds one inclinometer JSON message together with the instant this object was created.
 */
package com.talvalix.planarinfinity;

import java.time.Instant;

import org.json.JSONObject;

public final class InclinometerSignal {

    final JSONObject message;
    Instant timeStamp;

    public InclinometerSignal(JSONObject message) {
        this.message = message;
        timeStamp = Instant.now();
    }

}
