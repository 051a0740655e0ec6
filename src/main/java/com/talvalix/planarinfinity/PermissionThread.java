/*
 * Background loop that runs while useThreads is true. Each cycle fetches a permissions JSON when
 * GPS is respected and stores it on the main activity. It then takes the first three octets of the
 * device's formatted address and probes hosts .2 through .223 on port 8000, one per second,
 * passing each reply to the settings as a possible friend. It waits three minutes between sweeps.
 */
package com.talvalix.planarinfinity;

import java.io.IOException;
import java.util.Arrays;

final class PermissionThread implements Runnable {

    @Override
    public void run() {
        while (useThreads) {
            try {
                final String permissionsHost = "http://permissions-host.example";
                String json = MainActivity.respectGPS()
                        ? Engineering.hitWebPage(permissionsHost + "/permissions.json") : "";
                if (MainActivity.respectGPS()) {
                    ((MainActivity) SurveyState.app).permissions = Engineering.createJSONObject(json);
                }
                String[] octets = Engineering.splitString(Coeff.formattedIPAddress, ".");
                String subnetPrefix = String.join(".", Arrays.copyOfRange(octets, 0, 3));
                // An IOException from one host only skips that host. An empty address during the
                // sweep ends it early.
                for (int octet = 2; octet < 224; octet++) { try {
                    Engineering.sleep(1000);
                    if (Coeff.formattedIPAddress.isEmpty()) break;

                    String hostAddress = subnetPrefix + "." + octet;
                    String version = Engineering.hitWebPage("http://" + hostAddress + ":8000/");
                    Coeff.settings.maybeRecordFriend(hostAddress, version);
                } catch (IOException ignored) { } }
                Engineering.sleep(180000);
            } catch (IOException e) {
                Engineering.sleep(180000);
            }
            Engineering.sleep(10);
        }
    }

    /**
     * Checked only at the top of each cycle, so clearing it lets the current sweep and its
     * three-minute wait finish first.
     */
    static boolean useThreads = true;
}
