/*
 * Keeps all settings as one JSON stash string held by MainActivity.dao. Every read reparses the
 * whole stash, and every put reads it, sets one field and writes the full string back. Before the
 * first write a settings device row is inserted when seeding is on. Peers seen on the local
 * network are stored as fields keyed by the WiFi beacon and IP address, with the Bluetooth host
 * name as the value, and read back as a sorted list or a host-to-key map.
 */
package com.talvalix.planarinfinity;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Settings defines the values stored in JSON format inside the
 * settings record. It is stored as a Device. */
public final class Settings {

    public static final String CHART_ELEVATION_KEY = "Chart Elevation";
    public static final String CSV_REPORTS_IN_MAIL = "CSV Reports in Mail";
    public static final String RUN_REPORTS_IN_MAIL = "Run Reports in Mail";
    /**
     * Suffix for the per-address external website flag, so permission is remembered separately for
     * each address.
     */
    public static String formattedIPAddress = "";
    static final String PEER_PREFIX = "Peer:";
    static final String HIGHLIGHT_FAILURES_IN_MAIL = "Highlight Failures";
    public static final String CONFIDENCE_INTERVALS_IN_MAIL = "Confidence Intervals in Mail";
    public static final String GRIND_VOLUME_TINT_IN_MAIL = "Grind Volume Tint";
    /** The WiFi beacon of the current network; saved peers are keyed by it. */
    public static String wifiBeacon = "";
    /** Extracts the Bluetooth host name from a peer's run index page. */
    static final Pattern findBluetoothHost = Pattern.compile(" (\\w+) Run Index - Planar Infinity");

    /**
     * When false, the first put writes the stash without inserting a settings device row first.
     */
    static boolean seedSettingsDeviceRecord = true;

    /** @return the one and only settings device. */
    public static Device getSettingsDevice () {
        // Each call builds a new Device from a fresh parse, so edits to the returned object change
        // nothing stored; writes must go through putBoolean or putString.
        Device result = new Device (Device.HardwareType.Profileograph);
        JSONObject stash = getSettings();
        if (stash != null) result.deviceStash = stash;
        // not in database so keep in dirty RAM
        return result;
    }

    /** @param input is the chart elevation. */
    public static void putChartElevation(String input) {
        putString(CHART_ELEVATION_KEY, input);
    }

    /** @return the chart elevation, "0.0" if not set. */
    public static String getChartElevation () {
        JSONObject stash = getSettings();
        if (stash == null)
            return "0.0";
        // Falls back to "0.0" both when there is no DAO and when the field is missing.
        return Engineering.getString(stash, CHART_ELEVATION_KEY, "0.0");
    }

    public static void putFminColumn (boolean stash) {
        putBoolean("F-min Column", stash);
    }

    public static boolean getFminColumn() {
        return getBoolean("F-min Column");
    }

    static boolean getBoolean (String field) {
        Device settings = getSettingsDevice();
        // Missing fields read as false; the mail options that default to true call the device
        // directly with true instead.
        return settings.getBoolean(field, false);
    }

    /** @return settings record stored inside the database.
     * Call getSettingsDevice instead to get a
     * self-contained device containing the stash. */
    static JSONObject getSettings() {
        // Null here means no DAO yet; callers such as getChartElevation and the put methods must
        // handle it.
        if (MainActivity.dao == null)
            return null;
        String settingsStash = MainActivity.dao.getSettingsStash();
        String stash = settingsStash;
        if (stash == null || stash.isEmpty())
            stash = "{}";
        if ("<none>".equals(settingsStash))
            stash = "{}";
        // handle backwards compatibility, in which case name was saved in stash
        if (settingsStash != null && ! settingsStash.startsWith("{")) {
            stash = "{\"sensor\": \"" + settingsStash + "\"}";
        }
        JSONObject result;
        try {
            result = new JSONObject(stash);
        } catch (JSONException r) {
            // On a parse failure null is returned, and a later put starts from an empty object,
            // replacing the unparsable stash.
            Log.e("PLANAR_INFINITY", "Programming error reading JSON for settings in " + stash, r);
            return null;
        }
        return result;
    }

    public static void putCSVReportsInMail(boolean onOff) {
        putBoolean(CSV_REPORTS_IN_MAIL, onOff);
    }

    public static boolean getCSVReportsInMail() {
        return getBoolean(CSV_REPORTS_IN_MAIL);
    }

    public static void putRunReportsInMail(boolean onOff) {
        putBoolean(RUN_REPORTS_IN_MAIL, onOff);
    }

    public static boolean getRunReportsInMail() {
        return getBoolean(RUN_REPORTS_IN_MAIL);
    }

    public static boolean isDisplayConfidenceIntervalsInMail() {
        Device settings = getSettingsDevice();
        return settings.getBoolean(CONFIDENCE_INTERVALS_IN_MAIL, true);
    }

    public static void putDisplayConfidenceIntervalsInMail(boolean displayConfidenceIntervalsInMail) {
        putBoolean(CONFIDENCE_INTERVALS_IN_MAIL, displayConfidenceIntervalsInMail);
    }

    public static boolean isGrindVolumeTintInMail() {
        Device settings = getSettingsDevice();
        return settings.getBoolean(GRIND_VOLUME_TINT_IN_MAIL, true);
    }

    public static void putGrindVolumeTintInMail(boolean grindVolumeTintInMail) {
        putBoolean(GRIND_VOLUME_TINT_IN_MAIL, grindVolumeTintInMail);
    }

    public static boolean displayHighlightFailuresInMail() {
        Device settings = getSettingsDevice();
        return settings.getBoolean(HIGHLIGHT_FAILURES_IN_MAIL, true);
    }

    public static boolean displayDetailsInMail() {
        Device settings = getSettingsDevice();
        return settings.getBoolean("Details", false);
    }

    public static void putDisplayDetailsInMail(boolean input) {
        putBoolean("Details", input);
    }

    static boolean canServeExternalWebsite () {
        // The field name includes the current address, e.g. "External Website " followed by
        // formattedIPAddress, so it must be set before reading or writing this flag.
        return getBoolean("External Website " + formattedIPAddress);
    }

    static void setCanServeExternalWebsite (boolean maybe) {
        putBoolean("External Website " + formattedIPAddress, maybe);
    }

    /** The str is an unauthenticated weak signal from a network address. */
    static void maybeSavePeer (String ipAddress, String str) {
        if (str.contains("talvalix") && str.contains("Run Index")) {
            Matcher mich = findBluetoothHost.matcher(str);
            if (mich.find()) {
                String detectedBluetoothHostname = mich.group(1);
                if (detectedBluetoothHostname != null)
                    putString(PEER_PREFIX + wifiBeacon + ":" + ipAddress, detectedBluetoothHostname);
            }
        }
    }

    public static String [] getPeerList() {
        JSONObject stash = getSettings();
        // Each returned string is used as a field name in the stash, and a field with no string
        // value yields "error" as its host.
        List<String> peers = Engineering.findJSONObjects(stash, PEER_PREFIX + wifiBeacon);
        List<String> hosts = new LinkedList<>();
        for (String peer : peers) {
            String host = Engineering.getString(stash, peer, "error");
            hosts.add(host);
        }
        String [] hostarray = hosts.toArray(new String [0]);
        // Hosts are sorted ignoring case, and the same host found at two addresses appears twice.
        Engineering.sortArrayIgnoreCase(hostarray);
        return hostarray;
    }

    /** peers known to be on the current wifi network */
    public static Map<String, String> getPeerMap() {
        JSONObject stash = getSettings();
        List<String> peers = Engineering.findJSONObjects(stash, PEER_PREFIX + wifiBeacon);
        Map<String,String> result = new HashMap<>();
        for (String peer : peers) {
            String host = Engineering.getString(stash, peer, "error");
            // Keyed by host, so when two addresses report the same host the later one in the list
            // replaces the earlier.
            result.put(host, peer);
        }
        return result;
    }

    public static void putBoolean(String field, boolean input) {
        try {
            // Requires MainActivity.dao to be set; a null stash means no settings row exists yet,
            // so one is seeded before the first write.
            if (MainActivity.dao.getSettingsStash() == null) {
                inaugurateSettingsDevice();
            }
            JSONObject stash = getSettings();
            if (stash == null) stash = new JSONObject("{}");
            stash.put(field, input);
            // The whole stash is rewritten, so two puts that overlap can lose one of the fields.
            MainActivity.dao.putSettingsStash(stash.toString());
        } catch (JSONException r) {
            Log.e("PLANAR_INFINITY", "Error writing boolean to Settings", r);
        }
    }

    /**
     * Same read-modify-write sequence as putBoolean, storing a string value.
     */
    public static void putString(String field, String input) {
        try {
            if (MainActivity.dao.getSettingsStash() == null) {
                inaugurateSettingsDevice();
            }
            JSONObject stash = getSettings();
            if (stash == null) stash = new JSONObject("{}");
            stash.put(field, input);
            MainActivity.dao.putSettingsStash(stash.toString());
        } catch (JSONException r) {
            Log.e("PLANAR_INFINITY", "Error writing String to Settings", r);
        }
    }

    private static void inaugurateSettingsDevice() {
        if (seedSettingsDeviceRecord) {
            Device settings = new Device(Device.HardwareType.Profileograph);
            settings.name = "settings";
            settings.bluetoothAddress = "";
            // The single settings row always uses id 1.
            settings.id = 1L;
            MainActivity.dao.insertDevice(settings);
        }

    }

}
