package com.talvalix.planarinfinity;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Wrapper for persistent configuration options.
 */
public class Coeff {
    /**
     * The key strings below are the names stored in the settings stash, so renaming one loses any
     * value already saved under the old name.
     */
    public static final String MAP_KEY = "Publish Map";
    public static final String ISOPLETH_KEY = "Publish Isopleth";
    public static final String F_MIN_COLUMN = "F-min Run Results Column";
    static final String TOLERANCE_FAULT_TINT_KEY = "Publish Tolerance Fault Tint";
    public static final String PUBLISH_DETAILS_KEY = "Publish Details";
    static final String PUBLISH_PROJECT_REPORT_KEY = "Publish Project Reports";
    static final String PUBLISH_DETECT_SLOPES_DEFECTS_KEY = "Publish Detect Slope Defects";
    static final String PUBLISH_NORMALIZE_KEY = "Publish Normalize";
    static final String GRAY_COMPARISON_RAMP_KEY = "Gray Ramp";
    static final String PUBLISH_CONFIDENCE_INTERVALS_KEY = "Publish Confidence Intervals";
    static final String PUBLISH_HIGHLIGHT_FAILURES_KEY = "Publish Highlight Failures";
    static final String PUBLISH_TSV_REPORTS_KEY = "Publish TSVs";
    static final String PUBLISH_RUN_REPORTS_KEY = "Publish Runs";
    static final String CHART_ELEVATION_MM_KEY = "Chart Elevation mm";
    static final String CHART_ELEVATION_IN_KEY = "Chart Elevation in";
    /**
     * Friend keys are built as this prefix, then the WiFi beacon, a colon and the peer host, which
     * keeps peers from different networks apart.
     */
    static final String FRIEND_PREFIX = "Friend:";
    /**
     * Compared by the tablet checks below; while it is null every one of them returns false.
     */
    static String tabletId;
    static Coeff settings = new Coeff();
    static String wifiBeacon = "";
    static String formattedIPAddress = "";
    static String formattedIPv6 = "";
    static String tabletHostName = "";
    static final Pattern FIND_BLUETOOTH_HOST = Pattern.compile(" (\\w+) Run Index - Planar Infinity");
    static final String SAMSUNG_NEW_DEV = "d6edde72a2d98cd2";
    static final String SAMSUNG_T500_OLD_DEV = "497aaf7498f5627d";
    /**
     * Holds every setting as a JSON object; all getters and setters here read and write it through
     * Engineering.
     */
    JSONObject settingsStash = Engineering.createJSONObject("{}");

    /**
     * Only putBoolean honours this flag; putString always calls saveStash.
     */
    boolean autoSave = true;

    /**
     * The formatted IP address, or "localhost" when there is none.
     */
    String getHost() {
        // An empty address means no network address is known, so the loopback name is used
        // instead.
        if (formattedIPAddress.isEmpty())
             return "localhost";
        else return formattedIPAddress;
    }

    /** Whether to publish TSV reports */
    void publishingTSVReports(boolean onOff) {
        putBoolean(PUBLISH_TSV_REPORTS_KEY, onOff);
    }

    /** Check if TSV Reports are published. */
    boolean publishTSVReports() {
        return getBoolean(PUBLISH_TSV_REPORTS_KEY, false);
    }

    /** Setter for run report publication preference. */
    void publishingRunReports(boolean savePDF) {
        putBoolean(PUBLISH_RUN_REPORTS_KEY, savePDF);
    }

    /** Getter for run report publication preference. */
    boolean publishRunReports() {
        return getBoolean(PUBLISH_RUN_REPORTS_KEY, false);
    }

    /** Getter for project report publication preference. */
    boolean publishProjectReport() {
        return getBoolean(PUBLISH_PROJECT_REPORT_KEY, false);
    }

    /** Setter for project report publication preference. */
    void publishingProjectReport(boolean savePDF) {
        putBoolean(PUBLISH_PROJECT_REPORT_KEY, savePDF);
    }

    /** Getter for slope defect detection preference. */
    boolean publishDetectSlopeDefects() {
        return getBoolean(PUBLISH_DETECT_SLOPES_DEFECTS_KEY, true);
    }

    /** Whether published data is normalized */
    boolean publishNormalize() { return getBoolean(PUBLISH_NORMALIZE_KEY, true); }

    /** Whether to display the Combined Test Sections Report */
    boolean publishCTSReport() { return getBoolean("Publish Combined Test Sections Report", true); }

    /** Whether confidence intervals are published */
    boolean publishConfidenceIntervals() { return getBoolean(PUBLISH_CONFIDENCE_INTERVALS_KEY, false); }

    /** Set whether confidence intervals are published */
    void publishingConfidenceIntervals(boolean displayConfidenceIntervalsInMail) {
        putBoolean(PUBLISH_CONFIDENCE_INTERVALS_KEY, displayConfidenceIntervalsInMail);}

    /** Whether failed longitudinal profiles are highlighted */
    boolean publishHighlightFailures() { return getBoolean(PUBLISH_HIGHLIGHT_FAILURES_KEY, false); }

    /** Set whether failed longitudinal profiles are highlighted */
    void publishingHighlightFailures  (boolean highlightFailures) {
        putBoolean(PUBLISH_HIGHLIGHT_FAILURES_KEY, highlightFailures);}

    /**
     * Whether an external website may be served at the current IP address.
     */
    boolean canServeExternalWebsite() {
        // The key includes the current IP address, so the permission is kept per address and reads
        // false again after the address changes.
        return getBoolean("External Website " + formattedIPAddress, false);
    }

    /**
     * Putter for {@link #canServeExternalWebsite()}
     */
    void putCanServeExternalWebsite(boolean canServe) {
        putBoolean("External Website " + formattedIPAddress, canServe);
    }
    String getChartElevation(boolean metrics) {
        // The millimetre and inch values are kept under separate keys, so switching units never
        // converts a stored value.
        String elevation = getString(metrics ? CHART_ELEVATION_MM_KEY : CHART_ELEVATION_IN_KEY, "0.0");
        // Guards against a null read so callers always get a number string, "0.0" when nothing is
        // stored.
        return elevation != null ? elevation : "0.0";
    }

    /** Whether to publish report/project files to ZIP file */
    boolean publishZip() {
        return getBoolean("Publish Zip", false);
    }

    /** Whether reports publish detailed profiles */
    boolean publishDetails() {
        return getBoolean(PUBLISH_DETAILS_KEY, true);
    }

    /** Set whether reports publish detailed profiles */
    void publishingDetails(boolean input) {
        putBoolean(PUBLISH_DETAILS_KEY, input);
    }

    /**
     * Whether tolerance faults are tinted.
     */
    boolean publishToleranceFaultTint() {
        return getBoolean(TOLERANCE_FAULT_TINT_KEY, true);
    }

    /**
     * Set whether tolerance faults are tinted.
     */
    void publishingToleranceFaultTint(boolean enabled) {
        putBoolean(TOLERANCE_FAULT_TINT_KEY, enabled);
    }

    /**
     * Putter for {@link #getChartElevation(boolean)}
     */
    void putChartElevation(String chartElevation, boolean metrics) {
        putString(metrics ? CHART_ELEVATION_MM_KEY : CHART_ELEVATION_IN_KEY, chartElevation);
    }

    /**
     * Records the Bluetooth host name of a peer whose page is a Planar Infinity Run Index.
     */
    void maybeRecordFriend(String host, String message) {
        // Both words must appear before the regex runs, so pages from other sites are skipped
        // cheaply.
        if (!message.contains("Planar Infinity") || !message.contains("Run Index")) return;

        final Matcher matcher = FIND_BLUETOOTH_HOST.matcher(message);
        // The pattern needs a space, one word and then " Run Index - Planar Infinity"; the word
        // becomes the recorded host name.
        if (!matcher.find()) return;

        String bluetoothHost = matcher.group(1);
        if (bluetoothHost == null) return;
        // Recording the same host again on the same beacon overwrites the earlier entry instead of
        // adding one.
        putString(FRIEND_PREFIX + wifiBeacon + ":" + host, bluetoothHost);
    }

    /**
     * The recorded peers on the current WiFi network, sorted ignoring case.
     */
    String[] getPeerList() {
        // Every key that starts with the friend prefix plus the current beacon is taken, so only
        // peers seen on this network are listed.
        List<String> keys = Engineering.findJSONObjects(settingsStash, FRIEND_PREFIX + wifiBeacon);
        List<String> peers = new LinkedList<>();
        for (String key : keys) {
            // "error" stands in for a value that cannot be read under a found key.
            peers.add(getString(key, "error"));
        }
        String[] peerList = peers.toArray(new String[]{});
        Engineering.sortArrayIgnoreCase(peerList);
        return peerList;
    }

    /**
     * Whether comparisons use a gray ramp.
     */
    boolean getGrayComparisonRamp() {
        return getBoolean(GRAY_COMPARISON_RAMP_KEY, true);
    }

    /**
     * Setter of {@link #getGrayComparisonRamp()}
     */
    void putGrayComparisonRamp(boolean ramp) {
        putBoolean(GRAY_COMPARISON_RAMP_KEY, ramp);
    }

    void putFminColumn(boolean input) {
        putBoolean(F_MIN_COLUMN, input);
    }

    boolean publishFminColumn() {
        return getBoolean(F_MIN_COLUMN, false);
    }

    void publishingMap(boolean MapSettings) {
        putBoolean(MAP_KEY, MapSettings);
    }

    boolean publishMap() {
        return getBoolean(MAP_KEY, false);
    }

    void publishingIsopleth(boolean isoplethSettings) {
        putBoolean(ISOPLETH_KEY, isoplethSettings);
    }

    boolean publishIsopleth() {
        return getBoolean(ISOPLETH_KEY, false);
    }


    /**
     * Maps each stored Bluetooth host name back to its full key; two keys with the same host name
     * keep only the later one.
     */
    Map<String, String> getFriendMap() {
        Map<String, String> map = new HashMap<>();
        String prefix = FRIEND_PREFIX + wifiBeacon;
        for (String key : Engineering.findJSONObjects(settingsStash, prefix)) {
            String bluetoothHost = getString(key, "error");
            map.put(bluetoothHost, key);
        }
        return map;
    }

    /**
     * Whether this is one of the blue roaming tablets.
     */
    static boolean isBlueRoamingTablet() {
        return "1f01689f94981108".equals(Coeff.tabletId)
                || "5464d1329f06e3b3".equals(Coeff.tabletId)
                || "4e622ed7239735c7".equals(Coeff.tabletId)
                || "7f8c1a73c034c8fe".equals(Coeff.tabletId);
    }

    /**
     * Whether this is one of the green roaming tablets.
     */
    static boolean isGreenRoamingTablet() {
        return "60f3bded502fae30".equals(Coeff.tabletId)
                || "ea458a69ccedfd0e".equals(Coeff.tabletId);
    }

    /**
     * Whether this is the EmAnEm tablet.
     */
    static boolean isEmAnEmTablet() {return "f35e2715e843b9c1".equals(Coeff.tabletId);}

    /**
     * Whether this is a blue roaming tablet or the Screamo tablet.
     */
    static boolean isScreamoTablet() {
        // This also holds for all blue roaming tablets, not just the single extra id.
        return isBlueRoamingTablet() || "d08b605c9d48bb01".equals(Coeff.tabletId);
    }

    /**
     * Whether this is the Nevada tablet.
     */
    static boolean isNevadaTablet() {return "32bfa439f7a90388".equals(Coeff.tabletId);}

    /**
     * Whether this is the gaming tablet.
     */
    static boolean isGamerTablet() {return "e3cfb32da70731dc".equals(Coeff.tabletId);}

    /** The old and new Samsung tablets */
    static boolean isNinezyTablet()
    {return SAMSUNG_T500_OLD_DEV.equals(Coeff.tabletId) || SAMSUNG_NEW_DEV.equals(Coeff.tabletId);}

    /** Whether this is one of the development tablets */
    static boolean isDevelopmentTablet(){
        // Green roaming and Screamo-only tablets are not counted as development tablets.
        return isBlueRoamingTablet()||isNinezyTablet()|| isEmAnEmTablet() ||isGamerTablet()|| isNevadaTablet();
    }

    /** Getter for boolean values. */
    boolean getBoolean(String name, boolean def) {
        return Engineering.getBoolean(settingsStash, name, def);
    }

    /** Putter for boolean values. */
    void putBoolean(String key, boolean input) {
        Engineering.putBoolean(settingsStash, key, input);
        // With autoSave off a boolean is changed only in memory until saveStash is called.
        if (autoSave)
            saveStash();
    }

    /** Putter for String values. */
    void putString(String key, String input) {
        Engineering.putString(settingsStash, key, input);
        saveStash();
    }

    /** Getter for String values. */
    String getString(String key, String defaultValue) {
        return Engineering.getString(settingsStash, key, defaultValue);
    }

    /** Saves the stash; does nothing here. */
    void saveStash() {}
}
