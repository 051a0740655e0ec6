/*
 * Shared static helpers for the whole app. They convert between the imperial values kept
 * internally and metric display, format numbers and dates, parse loose text into numbers, split
 * and replace literal strings, set up Android views and popups, evaluate XPath, hash, and move
 * Base64 file data. Every JSON getter and putter passes through two guarded helpers, so a
 * JSONException turns into a default value or a log line instead of a throw. eatTSVReportRun is
 * the longest path: it splits a pasted tab-separated report into a grid, builds a Device and a Run
 * from fixed rows, looks the run up in every database through findRunIdByTitle, then turns each
 * row from 21 onward into a Step. The lazily built transformer t is the only static field that
 * gets reassigned, and the battery receiver writes into MainActivity and app.
 */
package com.talvalix.planarinfinity;

import static com.talvalix.planarinfinity.SurveyState.app;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every member declared here is static, including the nested converter classes and interfaces, so
 * no instance of this class carries state.
 */
@SuppressWarnings("SameParameterValue")
public final class Engineering {
    // Type conversion
    static final int MILLIMETRES_PER_METRE = 1000;
    /**
     * Divided by the 1000 in MILLIMETRES_PER_METRE, this gives 25.4 millimetres per inch, so both
     * conversions multiply or divide by whole numbers before the final step.
     */
    static final int MICROMETRES_PER_INCH = 25400;
    static final int INCHES_PER_FOOT = 12;
    /**
     * Kept in inches, the internal unit: 5 / 25400 × 1000 ≈ 0.19685.
     */
    static final double FIVE_MILLIMETRES = convertMillimetresToInches(5.0);
    /**
     * 1 / 25400 × 1000 ≈ 0.03937 inches.
     */
    static final double ONE_MILLIMETRE = convertMillimetresToInches(1.0);

    /** Danger!!! Internally we use imperial units, so unless you
     * know otherwise you need an IMPERIAL formatter, that formats imperial values */
    // numeric format
    static final DecimalFormat
            GENERAL_FORMAT = setSpaceThousandsSeparator(new DecimalFormat("#,##0.###"));
    /**
     * No grouping and at most three decimals, so 1234.5678 gives "1234.568". These DecimalFormat
     * objects are shared statics and DecimalFormat is not thread-safe, so each one should be used
     * from one thread at a time.
     */
    static final DecimalFormat REPORT_FORMAT = new DecimalFormat("0.###");
    /**
     * Refers to the same object as REPORT_FORMAT, so any change to one shows in the other.
     */
    static final DecimalFormat DOUBLE_FORMAT = REPORT_FORMAT;
    /**
     * At most five decimals with trailing zeros dropped, and no grouping: 2.5 gives "2.5".
     */
    static final DecimalFormat FLOAT_FORMAT = new DecimalFormat("###0.#####");
    /**
     * One to two decimals with space grouping: 1234.5 gives "1 234.5". The decimal separator still
     * comes from the default locale, because only the grouping character is replaced.
     */
    static final DecimalFormat MILLIMETRE_INPUT_FORMAT =
            setSpaceThousandsSeparator(new DecimalFormat("#,##0.0#"));

    // Millimetre formats
    static final DecimalFormat
            PRECISE_FORMAT = setSpaceThousandsSeparator(new DecimalFormat("#,##0.000"));
    /**
     * Up to four decimals and no grouping; trailing zeros go, so 2.50 gives "2.5".
     */
    static final DecimalFormat OPTIONALLY_PRECISE_FORMAT = new DecimalFormat("0.####");
    /**
     * Always two decimals with space grouping: 3 gives "3.00" and 1234.5 gives "1 234.50".
     */
    static final DecimalFormat
            MILLIMETRE_FORMAT = setSpaceThousandsSeparator(new DecimalFormat("#,##0.00"));
    /**
     * Exactly three decimals and no grouping, so 1234.5 gives "1234.500".
     */
    static final DecimalFormat PRECISE_COMMA_FREE_MILLIMETRE_FORMAT = new DecimalFormat("0.000");
    /**
     * Whole numbers only, using DecimalFormat's default half-even rounding: 99.5 gives "100" and
     * 98.5 gives "98".
     */
    static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("##0");
    /**
     * Two fixed decimals with space grouping, used by formatStatistic below.
     */
    static final DecimalFormat
            STATISTICS_FORMAT = setSpaceThousandsSeparator(new DecimalFormat("#,##0.00"));
    /**
     * One to three decimals: 12 gives "12.0" and 12.3456 gives "12.346".
     */
    static final DecimalFormat
            DISTANCE_FORMAT = setSpaceThousandsSeparator(new DecimalFormat("#,##0.0##"));
    /**
     * Rounds to a whole number with space grouping: 12345.6 gives "12 346".
     */
    static final DecimalFormat
            INTEGER_FORMAT = setSpaceThousandsSeparator(new DecimalFormat("#,###"));
    /**
     * Always one decimal, so 2 gives "2.0"; SIMPLER_DECIMAL below drops a zero decimal, so 2 gives
     * "2".
     */
    static final DecimalFormat SIMPLE_DECIMAL = new DecimalFormat("0.0");
    static final DecimalFormat SIMPLER_DECIMAL = new DecimalFormat("0.#");

    // String format
    static final DateTimeFormatter
            LONG_DATE_FORMATTER =
            DateTimeFormatter.ofPattern("uuuu MMMM dd EEEE").withLocale(Locale.ENGLISH),
            LONG_TIME_FORMATTER =
                    DateTimeFormatter.ofPattern("h:mm:ss a z").withLocale(Locale.ENGLISH),
            SHORT_DATE_TIME_FORMATTER =
                    DateTimeFormatter.ofPattern("yyyy MMM d EEE h:mm a", Locale.ENGLISH),
            TIME_FORMATTER =
                    DateTimeFormatter.ofLocalizedTime(FormatStyle.MEDIUM).withLocale(Locale.ENGLISH),
            SHORT_TIME_FORMATTER =
                    DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(Locale.ENGLISH);
    /**
     * Pads to two digits, so 7 gives "07".
     */
    static final DecimalFormat SECOND_FORMAT = new DecimalFormat("00");

    /**
     * Year, abbreviated month and unpadded day, with English month names whatever the device
     * locale is.
     */
    static final DateTimeFormatter
            DATE_FORMATTER =
            DateTimeFormatter.ofPattern("uuuu MMM d").withLocale(Locale.ENGLISH);
    /**
     * Exactly one decimal with space grouping: 1234 gives "1 234.0".
     */
    static final DecimalFormat
            ONE_TENTH_FORMAT = setSpaceThousandsSeparator(new DecimalFormat("#,##0.0"));

    static final double SQUARE_FEET_PER_SQUARE_METRE = 10.764;
    public static final long SENTINEL_ID = -1L;
    /**
     * Matches a possibly negative decimal at the start of the text, after optional whitespace, but
     * only when one of the three marker characters follows it directly. For "12.5‹…", group 1 is
     * "12.5". A number written as "-.5" does not match, because a digit must come before the
     * point.
     */
    static final String regex = "^\\s*(-?\\d+(\\.\\d+)?)(?=[‹–›])";
    /**
     * Compiled once and reused by safelyParseDouble.
     */
    static final Pattern compiled = Pattern.compile(regex);

    static final String NEON_GREEN = "EDCEB9";
    /**
     * Written as a UTF-16 surrogate pair, so its String length is 2 even though it shows as one
     * symbol; the same holds for UNLOCKED_EMOJI and BANDAGE_EMOJI.
     */
    static final String LOCKED_EMOJI = "\uD83D\uDD12";
    static final String UNLOCKED_EMOJI = "\uD83D\uDD13";
    static final String HAMBURGER_GLYPH = "\u2630";
    static final String TAN_STRING = "#DABC94";
    static final String MIDDOT = "\u00B7";
    static final String CHECKMARK_EMOJI = "\u2714";
    static final String BANDAGE_EMOJI = "\uD83E\uDE79";
    /**
     * stringIsParsable treats this exact text as not a number, so cells that show it parse to 0 or
     * null.
     */
    static final String N_A = "N/A";
    static final String CELL_PLACEHOLDER = "--";
    /**
     * Runs on every focus change, both gaining and losing focus, because hasFocus is not checked.
     * It puts the cursor after the last character.
     */
    @SuppressWarnings("Java8MapApi")
    static final View.OnFocusChangeListener MOVE_SELECTION_TO_END =
            (v, hasFocus) -> {
                if (v instanceof EditText) {
                    EditText view = (EditText) v;
                    // Posting defers the work until after the current focus change has been
                    // handled, when the view has a chance to be laid out.
                    view.post(
                            () -> {
                                // getLayout() is null before the first layout pass; in that case
                                // the selection is not moved.
                                if (view.getLayout() != null) {
                                    if (view.getLayout().getLineCount() > 0) {
                                        view.setSelection(view.getText().length());
                                    }
                                }
                            });
                }
            };

    // 10 shades of gray for a bar chart of 10 or fewer elements
    static final int[]
            GRAYS = {
            0x000000,
            0x191919,
            0x323232,
            0x4B4B4B,
            0x646464,
            0x7D7D7D,
            0x969696,
            0xAFAFAF,
            0xC8C8C8,
            0xE1E1E1
    };

    /**
     * One shared parser factory, created when the class loads.
     */
    static final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    static final XPathFactory xpathFactory = XPathFactory.newInstance();
    /**
     * The single XPath instance used by evaluateXPathNode. XPath objects are not thread-safe, so
     * calls should stay on one thread.
     */
    static final XPath xpath = xpathFactory.newXPath();
    @SuppressWarnings("FieldCanBeLocal")
    static Transformer t = null;
    /**
     * A zero-width lookahead, so splitting on it cuts before each capital letter and keeps the
     * letter with the piece that follows.
     */
    static final Pattern MATCH_CAPS = Pattern.compile("(?=[A-Z])");
    /**
     * Records the battery level and charging state each time a battery broadcast arrives.
     */
    static final BroadcastReceiver BATTERY_INFO_RECEIVER = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            // get current battery level
            MainActivity.batteryPercent = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            // get current charger status
            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Any status other than DISCHARGING counts as charging, including FULL, NOT_CHARGING
            // and the -1 used when the extra is missing. If app is still null, only the percent is
            // stored.
            if (app != null)
                app.batteryCharging =
                        status != BatteryManager.BATTERY_STATUS_DISCHARGING;
        }
    };

    /**
     * Every message goes out at error level under one fixed tag, so a single filter shows all of
     * them.
     */
    public static void log(final String message) { Log.e("PLANAR_INFINITY", message); }

    /**
     * Writes two separate entries: the message with an "API Error: " prefix, then the formatted
     * stack.
     */
    public static void log(String message, Throwable e) {
        log("API Error: " + message);
        log(unrollStackTrace(e));
    }

    /**
     * Builds the exception message followed by at most the first ten stack frames, one per line as
     * "line in Class.method", for example "42 in com.x.Run.load".
     */
    static String unrollStackTrace(Throwable e) {
        StringBuilder message = new StringBuilder("Crash: " + e.getMessage());
        message.append("\nAPI Error at lines ");
        // Checks the array length before indexing, so stacks shorter than ten frames stop early
        // and an empty stack gives just the header lines.
        for (int i = 0; i < 10 && e.getStackTrace().length > i; i++) {
            StackTraceElement trace = e.getStackTrace()[i];
            message.append("\n") .append(trace.getLineNumber())
                    .append(" in ") .append(trace.getClassName())
                    .append(".")    .append(trace.getMethodName());
        }
        return message.toString();
    }

    static double convertFeetToInches(final double feet) {
        return feet * INCHES_PER_FOOT;
    }

    static double convertInchesToFeet(final double inches) {
        return inches / INCHES_PER_FOOT;
    }

    /**
     * Multiplies before dividing: 2 inches × 25400 / 1000 = 50.8 millimetres.
     */
    static double convertInchesToMillimetres(double inches) {
        return inches * MICROMETRES_PER_INCH / MILLIMETRES_PER_METRE;
    }

    /**
     * A null input gives 0 rather than null. 2.54 mm / 25400 × 1000 = 0.1 inch.
     */
    static double convertMillimetresToInches(Double millimetres) {
        if (millimetres == null)
            return  0;
        return millimetres / MICROMETRES_PER_INCH * MILLIMETRES_PER_METRE;
    }

    /**
     * Exact comparison with no tolerance: -0.0 counts as zero, but 1e-12 does not.
     */
    static boolean isBinaryZero(final double value) {
        return value == 0;
    }

    /**
     * Changes the format it is given and returns that same object, so it can wrap a constructor
     * inside a field initialiser.
     */
    static DecimalFormat setSpaceThousandsSeparator(final DecimalFormat format) {
        // get the format's DecimalFormatSymbols
        DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
        // set the grouping separator to a space
        symbols.setGroupingSeparator(' ');
        // getDecimalFormatSymbols hands back a copy, so the changed symbols only take effect once
        // they are set back here.
        format.setDecimalFormatSymbols(symbols);
        return format;
    }

    /**
     * Null gives 0. Otherwise it goes metres, then millimetres, then inches, then feet: 1 m → 1000
     * mm → 39.370 in → 3.2808 ft.
     */
    static double convertMetresToFeet(final Double metres) {
        if (metres == null)
            return 0;
        return convertInchesToFeet(convertMillimetresToInches(metres * MILLIMETRES_PER_METRE));
    }

    /**
     * 1 ft → 12 in → 304.8 mm → 0.3048 m.
     */
    static double convertFeetToMetres(final double feet) {
        return convertInchesToMillimetres(feet * INCHES_PER_FOOT) / MILLIMETRES_PER_METRE;
    }

    /**
     * Treats null as "no value", so a single non-null argument wins; two nulls give null.
     */
    static Double minimum(Double one, Double two) {
        if (one == null)
            return two;
        if (two == null)
            return one;
        else
            return Math.min(one, two);
    }


    /**
     * Uppercases with the default locale. The name must have at least one character, because
     * substring(0,1) needs it.
     */
    static String capitalizeFirstLetter(String name) {
        return name.substring(0,1).toUpperCase() + name.substring(1);
    }

    /**
     * Two fixed decimals with space grouping: 1234.5 gives "1 234.50".
     */
    static String formatMillimetres(final double millis) {
        return MILLIMETRE_FORMAT.format(millis);
    }

    /**
     * Null gives "N/A", the same text as N_A, which the parsers here refuse to read as a number.
     */
    static String formatDoubleOrNull(  Double       number
                              , final DecimalFormat format) {
        return (number == null) ? "N/A" : format.format(number);
    }

    /**
     * Converts feet to metres only when metrics is true; otherwise the value, null included,
     * passes through untouched. The next three methods follow the same pattern for inches to
     * millimetres and for the reverse directions.
     */
    static Double maybeConvertLongUnits(final boolean metrics
            ,      final Double  dimensionInFeet) {
        return metrics && dimensionInFeet != null
                ? Double.valueOf(convertFeetToMetres(dimensionInFeet))
                : dimensionInFeet;
    }

    static Double maybeConvertShortUnits(final boolean metrics
            ,      final Double  dimensionInInches) {
        return metrics && dimensionInInches != null
                ? Double.valueOf(convertInchesToMillimetres(dimensionInInches))
                : dimensionInInches;
    }

    static Double maybeConvertLongUnitsToImperial(final boolean  metrics
            ,      final Double dimensionInMetres) {
        return metrics && dimensionInMetres != null
                ? Double.valueOf(convertMetresToFeet(dimensionInMetres))
                : dimensionInMetres;
    }

    static Double maybeConvertShortUnitsToImperial(final boolean metrics
            ,      final Double dimensionInMillis) {
        return metrics && dimensionInMillis != null
                ? Double.valueOf(convertMillimetresToInches(dimensionInMillis))
                : dimensionInMillis;
    }

    /**
     * Both branches give "N/A" for null. Otherwise, 10 ft in metric mode becomes 3.048 m shown as
     * "3.048", and in imperial mode it is shown as "10".
     */
    static String formatFeetOrMetres(boolean metrics, Double dimensionInFeet) {
        Double number = maybeConvertLongUnits(metrics, dimensionInFeet);
        return metrics ? formatPreciseDouble(number) : formatDoubleOrNull(number, GENERAL_FORMAT);
    }

    /**
     * Null gives "N/A". Otherwise the value is rounded to a whole number and a "%" sign is added.
     */
    static String formatPercent(Double accuracy) {
        if (accuracy == null)
            return "N/A";
        // Half-even rounding turns 99.5 into "100", which the next line then reports as "99%"; an
        // exact 100 stays "100%".
        String formatted = PERCENT_FORMAT.format(accuracy);
        // accuracy 99.9994 should be shown as 99% rather than 100%
        return ("100".equals(formatted) && accuracy < 100 ? "99" : formatted) + "%";
    }

    /**
     * No grouping and up to three decimals, with null shown as "N/A": 1234.5678 gives "1234.568".
     */
    static String reportDouble(Double number) {
        return formatDoubleOrNull(number, REPORT_FORMAT); }

    /**
     * Three fixed decimals with space grouping, and null shown as "N/A".
     */
    static String formatPreciseDouble(Double elevation) {
        return formatDoubleOrNull(elevation, PRECISE_FORMAT); }

    /**
     * Drops the zeros after the decimal point that carry no value, and the point itself when
     * nothing is left after it: "12.500" gives "12.5", "3.000" gives "3". Text with no point, such
     * as "N/A" or "120", comes back unchanged.
     */
    static String removeRedundantPrecision(String number) {
        // Checking for a point first keeps the zero-stripping from turning an integer such as
        // "120" into "12".
        if (number == null || !number.contains("."))
            return number;
        return number.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /**
     * An exact zero gives "N/A". The argument must be non-null, because comparing it with 0
     * unboxes it.
     */
    static String formatPreciseStandardDeviation(Double elevation) {
        return elevation == 0 ? "N/A" : formatPreciseDouble(elevation); }

    /**
     * Both null and an exact zero give "N/A"; any other value is shown with two decimals and space
     * grouping.
     */
    static String formatStatistic(Double elevation) {
            return elevation == null
                    ? "N/A"
                    : elevation == 0 ? "N/A" : STATISTICS_FORMAT.format(elevation); }

    /**
     * isoTimeZone must be a zone ID that ZoneId.of accepts, such as a region name or an offset;
     * otherwise that call throws DateTimeException.
     */
    static String formatShortDateTime(final String isoTimeZone, final Instant time) {
        return SHORT_DATE_TIME_FORMATTER.withZone(ZoneId.of(isoTimeZone)).format(time);
    }

    // Keeps `digits` more significant figures beyond the integer digits
    static String formatSignificantDigits(final double d, final int digits) {
        // Infinite and NaN inputs give an empty string instead of a number.
        if (Double.isInfinite(d) || Double.isNaN(d))
            return "";
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(Integer.MAX_VALUE);    // Prevents rounding errors
        // new BigDecimal(double) holds the exact binary value, so precision and scale here
        // describe every stored digit, not a rounded decimal.
        BigDecimal number = new BigDecimal(d);
        // Counts the digits before the decimal point, never less than zero. For 123.456 this is 3,
        // so with digits 2 the MathContext keeps 5 figures and gives 123.46. For 0.00123 it is 0,
        // so 2 figures give 0.0012.
        int leadingDigits = Math.max(number.precision() - number.scale(), 0);
        BigDecimal rounded = number.round(new MathContext(leadingDigits + digits));
        // The default DecimalFormat groups digits in the locale's style, so 12345.6 may come out
        // as "12,345.6".
        String result = format.format(rounded);
        // Whole results get ".0" added so at least one decimal always shows: 5 with digits 2
        // rounds to 5 and is returned as "5.0".
        return result.contains(".") ? result : result + ".0";
    }

    /**
     * Values of 0.001 and above get up to four decimals, so 0.0123456 gives "0.0123". Anything
     * smaller, including zero and all negative numbers, goes to scientific notation: 0.0001234
     * gives "1.234E-4" and -5 gives "-5E0".
     */
    static String formatInsignificantDigits(double number) {
        return number >= 0.001 ? new DecimalFormat("0.####").format(number)
                : new DecimalFormat("0.###E0").format(number);
    }

    /**
     * Uses the same 0.001 tolerance as doubleEquality.
     */
    static boolean floatEquality(Double rollAngle, Double rollAngle1) {
        return doubleEquality(rollAngle, rollAngle1);
    }

    static boolean doubleEquality(Double one, Double two) {
        // Two nulls count as equal and a single null never does. Otherwise the values must differ
        // by strictly less than 0.001, so 1.0 and 1.0005 match while 1.0 and 1.002 do not.
        return one == null && two == null || one != null && two != null && Math.abs(one - two) < 0.001; }

    /**
     * "1,234.9" loses its commas and spaces to become "1234.9", is cut at the point to "1234", and
     * gives 1234. The fraction is truncated, not rounded, so "-3.7" gives -3. Anything unparsable
     * gives 0. text must be non-null.
     */
    static int safelyParseInteger(String text) {
        int integer = 0;

        if (stringIsParsable(text)) {
            String sanitized = replaceString(replaceString(text, ",", ""), " ", "");
            // Removing commas and spaces never removes a point, so testing the original text gives
            // the same answer as testing the sanitized one.
            if (text.contains("."))
                // drop the fractional part
                sanitized = splitString(sanitized, ".")[0];
            try {
                integer = Integer.parseInt(sanitized);
            } catch (NumberFormatException nfe) {
                // Parse failures are logged only when isProduction() is true; the return value is
                // 0 either way.
                if (isProduction())
                    Log.e("PLANAR INFINITY",
                            "Error parsing `" + sanitized + "` returning 0", nfe);
             }
        }
        return integer;
    }

    /**
     * Only the exact text "null" gives null. Everything else goes through safelyParseDouble, where
     * unreadable text gives 0, so "null" and "N/A" give different results.
     */
    static Double safelyParseDoubleOrNull(String text) {
        if (text.equals("null"))
            return null;
        return safelyParseDouble(text);
    }

    /**
     * Works in two stages. First it looks for a number directly before a marker character, so
     * "12.5‹ 3 ›" gives 12.5. If that fails, it removes spaces and commas from the whole text and
     * parses what is left, so "1,234.5" gives 1234.5. If both stages fail, it returns 0.
     */
    static double safelyParseDouble(String text) {
        double number = 0;
        Matcher matcher = compiled.matcher(text.trim());
        if (matcher.find()) {
            String digits = matcher.group(1);
            if (digits != null) {
                try {
                    number = Double.parseDouble(digits);
                    // An early return here skips the fallback stage; a parse failure in this stage
                    // falls through to it instead.
                    return number;
                } catch (NumberFormatException nfe) {
                    if (isProduction())
                        Log.e("PLANAR INFINITY",
                                "Error parsing `" + digits + "` returning 0", nfe);
                }
            }
        }
        // The parsable check uses the untrimmed text, so a lone space passes it, and the parse
        // that follows then fails and leaves 0.
        if (stringIsParsable(text)) {
            // Parse and strip those spaces and commas
            String sanitized = replaceString(replaceString(text, " ", ""), ",", "");
            try {
                number = Double.parseDouble(sanitized);
            } catch (NumberFormatException nfe) {
                if (isProduction())
                    Log.e("PLANAR INFINITY",
                            "Error parsing `" + sanitized + "` returning 0", nfe);
            }
        }
        return number;
    }

    /**
     * Rejects only these exact texts; whitespace-only text and other words still count as parsable
     * and are left for the parse to reject. text must be non-null.
     */
    static boolean stringIsParsable(String text) {
        return !(text.isEmpty()
                || "null".equals(text)
                || ".".equals(text)
                || "-.".equals(text)
                || N_A.equals(text));
    }

    /**
     * Accepts only digit characters, so "-1" and "1.5" both fail. Character.isDigit also accepts
     * non-ASCII digits, such as those from other scripts.
     */
    static boolean isNumeric(final String string) {
        if (string.isEmpty())
            return false;
        final int length = string.length();
        for (int i = 0; i < length; i++) {
            if (!Character.isDigit(string.charAt(i)))
                return false;
        }
        return true;
    }

    /**
     * Builds a Run and its Device from a pasted tab-separated report whose header cells sit at
     * fixed rows and columns. Steps follow from row 21.
     */
    static Run eatTSVReportRun(String paste) {
        // split the string into rows
        String[] rows = paste.split("\n");
        List<String[]> cell = new ArrayList<>(rows.length);
        // for each row, split the string into cells
        for (String row : rows) {
            // Removing "\r" keeps Windows line endings out of the last cell. String.split drops
            // trailing empty strings, so each row's length counts only up to its last non-empty
            // cell, and the length checks below depend on that.
            cell.add(replaceString(row, "\r", "").split("\t"));
        }
        // the column count of row 19 tells the hardware type
        String[] columns = cell.get(19);
        // More than two cells in row 19 means PROFILEOGRAPH; otherwise the device is a FLIP.
        Device.HardwareType type =
                columns.length > 2
                        ? Device.HardwareType.PROFILEOGRAPH : Device.HardwareType.FLIP;
        Device device = new Device(type);
        // Matching "illimet" accepts the unit cell in either letter case and in either spelling,
        // such as "Millimetres" or "millimeters".
        device.metrics = columns[1].contains("illimet");
        device.name = "TODO populate me";
        device.bluetoothAddress = "TODO populate me";

        Run run = new Run(device);
        run.standards = 64;
        // Row 0 column 1 holds the name, row 1 column 1 the section, row 2 column 1 the surface,
        // and row 3 column 0 the project. Only the surface has a fallback, "Error", when its cell
        // is missing.
        run.project = cell.get(3)[0];
        columns = cell.get(2);
        run.surface = columns.length > 1 ? columns[1] : "Error";
        columns = cell.get(1);
        run.section = columns[1];
        run.name = cell.get(0)[1];
        // findRunIdByTitle may replace run.device with a stored device, so later lines use the device
        // that run now holds.
        Long id = findRunIdByTitle(run);
        // A run with no stored match gets id 0.
        run.id = id != null ? id : 0L;
        if (cell.get(0).length > 3) {
            // e.g. FB-A (00:00:00:00:00:00)
            String[] nameAndAddress = cell.get(0)[3].split(" ");
            device.name = nameAndAddress[0];
            device.bluetoothAddress = nameAndAddress[1];
        }
        device.arms[0].putSensorSerialNumber("01");
        // Only the first arm is read without a check; the second is used only when it exists.
        if (device.arms.length > 1)
            device.arms[1].putSensorSerialNumber("02");
        run.surveyor = cell.get(7)[1];
        columns = cell.get(11);
        // Row 11 columns 1 and 2 are optional, but when present they must be plain integers,
        // because Integer.parseInt throws on anything else.
        if (cell.get(11).length > 1)
            run.longitudinalMinimumFmin = Integer.parseInt(cell.get(11)[1]);
        if (cell.get(11).length > 2)
            run.transverseMinimumFmin = Integer.parseInt(columns[2]);
        // Rows 13, 14 and 15 hold the step size and the two bases in the device's units, and each
        // is converted to the internal imperial value. Row 15 is optional.
        run.stepSize = device.maybeConvertShortUnitsToImperial(Double.parseDouble(cell.get(13)[1]));
        device.longitudinalBase = device.maybeConvertShortUnitsToImperial(
                Double.parseDouble(cell.get(14)[1]));
        if (cell.get(15).length > 1) {
            device.transverseBase = device.maybeConvertShortUnitsToImperial(
                    Double.parseDouble(cell.get(15)[1]));
        }
        // One is added to the section length in row 12 before it is converted.
        run.sectionLength = device.maybeConvertLongUnitsBack(
                Double.parseDouble(cell.get(12)[1]) + 1);
        run.sectionWidth = 4.0;

        run.steps = new Step[0];
        // Step rows start at 21; row 20 is never read.
        int i = 21;
        while (i < cell.size()) {
            Step step = new Step(run);
            // The step id is the row index, so the first step has id 21.
            step.id = i;
            columns = cell.get(i);
            // Column 1 must be a plain decimal, because Double.parseDouble does not get the
            // lenient parsing that safelyParseDouble gives.
            double seg1Angle = Double.parseDouble(columns[1]);
            Device.Arm firstArm = step.run.device.arms[0];
            Step.Reading reading1 = firstArm.getReading(step);
            reading1.elevation = null;
            // FLIP angles on odd rows are negated
            if (run.device.isFLIP() && i % 2 == 1) {
                seg1Angle *= -1;
            }
            reading1.setDegrees(firstArm.reverseTrigonometry(seg1Angle));
            // Foot devices take an annotation from column 3. Other devices treat column 2 as the
            // second reading's elevation.
            if (run.device.isFoot()) {
                // Seg 2 can be null in the case of Data point at the end sometimes
                if (columns.length > 3)
                    step.putAnnotation(columns[3]);
            } else {
                // Seg 2 can be null in the case of Data point at the end sometimes
                if (columns.length > 2) {
                    Step.Reading reading2 = step.readings[1];
                    reading2.elevation = Double.parseDouble(columns[2]);
                }
            }
            // Counts steps from 0 at row 21, so the value is an index, not a length.
            step.stepDistance = i - 21;
            if (columns.length > 4) {
                if (!columns[4].isEmpty()) {
                    step.putAnnotation(columns[4]);
                }
            }
            run.addStep(step);
            i++;
        }
        // Statistics are calculated once, after every step has been added.
        run.calculateStatistics();
        return run;
    }

    /**
     * Returns the id of the first stored run whose report title matches, searching each database's
     * latest device per Bluetooth address. run.device is set to each device it tries, and with no
     * match it is put back as it was.
     */
    static Long findRunIdByTitle(Run run) {
        Long id = null;
        // Kept so that run.device can be restored when no database has a match.
        Device original = run.device;
        for (DataAccessObject database : DataAccessObject.databases.values()) {
            // The subquery keeps only the highest id for each Bluetooth address, so each address
            // is tried once, with its newest row.
            Device[] devices = database.queryDevices(
                    "SELECT * FROM Device WHERE id IN (SELECT MAX(ID) FROM Device GROUP BY bluetoothAddress)");
            for (Device device : devices) {
                // The device and deviceId are set before the lookup, so the title being searched
                // is the one the run produces with this device in place.
                run.device = device;
                run.deviceId = device.id;
                id = database.getIdByRunTitle(run.getRunReportTitle());
                if (id != null) {
                    // Arms are created only on the matching device, and the first match across all
                    // databases wins.
                    run.device.createArms();
                    return id;
                }
            }
        }
        // On a miss, id is still null here, and the run gets its original device back.
        run.device = original;
        run.deviceId = original.id;
        return id;
    }

    static Comparator<CompareIndex> commonLeadingCharactersComparator(Run run) {
        // Negating the score sorts the closest names first.
        return Comparator.comparingInt(index -> -countCommonLeadingCharacters(run.name, index.runName)); }

    /**
     * Gives 1 point when the lengths are equal, plus 2 for each leading character that matches,
     * ignoring case. "Run12" against "run13" scores 1 + 4×2 = 9, and "abc" against "xbc" scores 1.
     * Neither argument may be null.
     */
    static int countCommonLeadingCharacters(String one, String two) {
        int score = 0;
        // same length
        score += one.length() == two.length() ? 1 : 0;
        // Compare each character
        for (int i = 0; i < Math.min(one.length(), two.length()); i++) {
            if (Character.toLowerCase(one.charAt(i)) != Character.toLowerCase(two.charAt(i)))
                break;
            else
                score += 2;
        }
        return score;
    }

    /**
     * Label and value are joined by one space, and only the value goes through
     * MarkupUtils.embiggen.
     */
    static String labelValue(String label, String value) { return label + " " + MarkupUtils.embiggen(value); }

    static String lastThreeCharacters(String textField) {
        // Text of three characters or fewer comes back whole; "abcd" gives "bcd".
        return textField.length() > 3 ? textField.substring(textField.length() - 3) : textField; }

    // split
    static String[]
    splitString(String a, final String b) {
        // Splits on a literal separator, not a regex, and keeps every empty field, including
        // trailing ones: "a;;b;" gives ["a", "", "b", ""]. A null input gives an empty array. The
        // separator must be non-empty, so that each match moves start forward.
        List<String> list = new ArrayList<>();

        if (a != null) {
            int start = 0;
            while (true) {
                int end = a.indexOf(b, start);
                if (end == -1) {
                    list.add(a.substring(start));
                    break;
                }
                list.add(a.substring(start, end));
                start = end + b.length();
            }
        }
        return list.toArray(new String[0]);
    }

    // replace a string
    static String
    replaceString(final String stringToExamine
            ,   final String pattern
            ,   final String replacement) {
        // Replaces literal, non-overlapping matches from left to right: replacing "aa" in "aaa"
        // with "b" gives "ba". pattern must be non-empty, so that start keeps moving forward.
        StringBuilder result = new StringBuilder();
        int start = 0;
        while (true) {
            int end = stringToExamine.indexOf(pattern, start);
            if (end == -1) {
                result.append(stringToExamine.substring(start));
                break;
            }
            result.append(stringToExamine.substring(start, end))
                .append(replacement);
            start = end + pattern.length();
        }
        return result.toString();
    }

    static String removeExtension(final String fileName) {
        // Uses the last point, so "report.tsv.bak" gives "report.tsv" and ".hidden" gives "". A
        // name with no point comes back unchanged.
        final int index = fileName.lastIndexOf('.');
        if (index < 0)
            return fileName;
        return fileName.substring(0, index);
    }

    @Deprecated
    static Long getQueryId(final Uri uri, final String element, final String parameter) {
        // Takes the query parameter up to its first ";" and parses it as a Long, but only when the
        // path starts with "/" + element. A path of "/run" with id=42;x gives 42; an unreadable
        // value gives null.
        String path = uri.getPath();
        String main = uri.getQueryParameter(parameter);
        if (main == null)
            return null;
        String host = splitString(main, ";")[0];
        if (path != null &&
                path.startsWith("/" + element) &&
                host != null &&
                !host.isEmpty())
            return safelyParseLong(host, null);
        return null;
    }

    static RunHandle getQueryIdRunAddress(final Uri uri, final String element, final String parameter) {
        // Same checks as getQueryId, but the text before the first ";" is wrapped in a RunHandle
        // without being parsed.
        String path = uri.getPath();
        String main = uri.getQueryParameter(parameter);
        if (main == null)
            return null;
        String host = splitString(main, ";")[0];
        if (path != null &&
                path.startsWith("/" + element) &&
                host != null &&
                !host.isEmpty())
            return new RunHandle(host);
        return null;
    }

    static Uri convertPathToURI(String path) {
        // The text must begin with "app:"; only that prefix's length is used and the prefix is not
        // checked. "app:run?id=4" becomes "//host/run?id=4", whose path "/run" and id parameter
        // fit getQueryId with element "run".
        path = path.substring("app:".length());
        return Uri.parse("//host/" + path);
    }

    static Long safelyParseLong(final String text, final Long defaultLong) {
        // Unlike safelyParseInteger, no commas or spaces are removed, so "1,000" gives
        // defaultLong. Failures are logged whether or not isProduction() is true.
        Long result = defaultLong;

        if (stringIsParsable(text)) {
            try {
                result = Long.parseLong(text);
            } catch (NumberFormatException nfe) {
                Log.e("PLANAR INFINITY", "Error parsing `" + text + "`; returning " + defaultLong, nfe);
            }
        }
        return result;
    }

    static String toDatabaseKey(final String preAscii) {
        String postAscii = preAscii;
        // strip non-ASCII characters
        postAscii = postAscii.replaceAll("[^\\x00-\\x7F]", "");
        postAscii = postAscii.trim();
        return postAscii;
    }

    /**
     * Searches depth first, in child order. A matching ViewGroup is added and its children are
     * still searched, but the layout passed in is never part of the result.
     */
    static <T> List<T> findDescendantViews(final ViewGroup layout, final Class<T> clazz) {
        final List<T> views = new LinkedList<>();
        final int n = layout.getChildCount();
        for (int i = 0; i < n; i++) {
            final View view = layout.getChildAt(i);
            if (clazz.isInstance(view))
                views.add(clazz.cast(view));
            if (view instanceof ViewGroup)
                views.addAll(findDescendantViews((ViewGroup) view, clazz));
        }
        return views;
    }

    static void setSpannedText(TextView view, String text) {
        // Compact mode with the div line-break flag, so each div ends in a single line break
        // instead of a blank line.
        view.setText(Html.fromHtml(
                text,
                Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV));
    }

    @SuppressWarnings("EmptyCatchBlock")
    static void sleep(final long duration) {
        try { Thread.sleep(duration); }
        catch (InterruptedException e) {
            log("Unexpected error in", e);
        }
    }

    /**
     * Replaces the toast's view with a plain TextView using padding in pixels and a dark
     * background. It needs app to be set.
     */
    static void showToast(Spanned message) {
        Toast toast = Toast.makeText(app, message, Toast.LENGTH_LONG);
        TextView view = new TextView(app);
        view.setText(message);
        view.setPadding(24, 16, 24, 16);
        view.setBackgroundColor(0xFF323232);
        view.setTextColor(Color.WHITE);
        toast.setView(view);
        toast.show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    static void configureWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setDisplayZoomControls(false);
        webView.addJavascriptInterface(app.jsInterface, "JSInterface");
        app.addLinkHandler(webView);
    }

    static void standardPopup(PopupWindow popup) {
        popup.setElevation(15);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // touches outside the popup are consumed
        popup.setTouchInterceptor((v, event) -> event.getX() < 0
                || event.getX() > v.getWidth()
                || event.getY() < 0
                || event.getY() > v.getHeight() ); }

    /**
     * Same elevation and background as standardPopup, without the touch interceptor.
     */
    static void elevatePopup(PopupWindow popup) {
        popup.setElevation(15);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE)); }

    /**
     * For content URIs, asks the app's content resolver for the display name. If none is found, it
     * takes the path after the last "/".
     */
    static String getFileNameFromUri(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            // Use content resolver to get the file name for content URIs
            try (Cursor cursor = app.getContentResolver()
                    .query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index != -1)
                        result = cursor.getString(index);
                }
            }
        }
        if (result == null) {
            // Use the last segment of the URI path for non-content URIs
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1)
                result = result.substring(cut + 1);
        }
        return result;
    }

    /**
     * Reacts only to ACTION_DOWN, so the code runs once per press and not again on release.
     * Returning true consumes Enter, so the field never gets the newline; every other key passes
     * through.
     */
    static void onEnterDo(EditText editText, final Runnable code) {
        editText.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                ) {
                    code.run();
                    return true;
                }
            }
            return false;
        }); }

    static LinearLayout.LayoutParams wrapContent() {
        // Returns new parameters on each call, so callers can change them without affecting other
        // views.
        return new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT); }

    static int getRadioIndex(final RadioGroup radioGroup) {
        // Gives the checked button's position among the group's direct children, and non-button
        // children count toward that position. With nothing checked the id is -1, matches no
        // child, and the result is 0, the same as for the first child.
        final int id = radioGroup.getCheckedRadioButtonId();
        for (int i = 0; i < radioGroup.getChildCount(); i++) {
            if (radioGroup.getChildAt(i).getId() == id)
                return i;
        }
        return 0;
    }

    /**
     * Clears the error on every EditText at any depth under the layout.
     */
    static void clearAllErrors(final ViewGroup layout) {
        for (EditText editText : findDescendantViews(layout, EditText.class)) {
            editText.setError(null);
        }
    }

    static String hitWebPage(String webPage) throws IOException {
        // The connection waits at most 7 seconds to connect. The whole body is read with each line
        // ending in "\n", so "\r\n" line endings come back as "\n".
        HttpURLConnection connection = (HttpURLConnection) new URL(webPage).openConnection();
        HttpURLConnection.setFollowRedirects(false);
        connection.setConnectTimeout(7000);
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
        StringBuilder page = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            page.append(line);
            page.append("\n");
        }
        return page.toString();
    }

    static void setCarbonCopy(Intent mailIntent, boolean isDevelopment, String also) {
        List<String> recipients = new ArrayList<>(Arrays.asList(
                "operations@mail.example", "user1@mail.example", "user2@mail.example"));
        // In development the fixed list and also are both dropped, leaving the two developer
        // addresses; otherwise the result is the fixed list, then also, then the developer
        // addresses.
        if (also != null)
            recipients.add(also);
        if (isDevelopment)
            recipients.clear();
        recipients.add("developer1@mail.example");
        recipients.add("developer2@mail.example");
        mailIntent.putExtra(Intent.EXTRA_CC, recipients.toArray(new String[0]));
    }

    static int grayFromIndex(int x, int total) {
        // Integer division sets the step: 10 items give 25 per step, so x = 3 gives gray 75. x
        // must stay below total to keep gray within 0–255.
        int gray = x * (256 / total);
        return Color.rgb(gray, gray, gray);
    }

    static Node[] evaluateXPathNode(Node node, String path) throws XPathExpressionException {
        // The expression is compiled again on every call. A null node list gives an empty array.
        NodeList list = (NodeList) xpath.compile(path).evaluate(node, XPathConstants.NODESET);
        int length = list != null ? list.getLength() : 0;
        Node[] nodes = new Node[length];
        for (int i = 0; i < length; i++) {
            nodes[i] = list.item(i);
        }
        return nodes;
    }

    static String convertNodeToXML(Node node) throws TransformerException {
        // Built once and reused: output has no XML declaration and no indentation.
        if (t == null) {
            t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty("omit-xml-declaration", "yes");
            t.setOutputProperty("indent", "no");
        }
        StringWriter writer = new StringWriter();
        t.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    @SuppressLint("DefaultLocale")
    static String convertIPAddressToDottedOctetNotation(final int hexIPAddress) {
        final int first  = hexIPAddress         & 0xFF,
                second = hexIPAddress >> 8    & 0xFF,
                third  = hexIPAddress >> 16   & 0xFF,
                fourth = hexIPAddress >> 24   & 0xFF;
        return String.format(
                Locale.ROOT
                , "%d.%d.%d.%d"
                , first
                , second
                , third
                , fourth
        );
    }

    @SuppressLint("DefaultLocale")
    static String secureHashAlgorithm256(String input) {
        String passwordToHash = "error";
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
            // getBytes() uses the platform default charset.
            digest.update(input.getBytes());
            byte[] digested = digest.digest();
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : digested) {
                // 0xff & b turns the signed byte into 0–255, so -1 becomes "ff". Single hex digits
                // get a leading zero, so 0x0A is written "0a", and the full hash is always 64
                // characters.
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1)
                    stringBuilder.append('0');
                stringBuilder.append(hex);
            }
            // If SHA-256 is unavailable, the literal "error" is returned instead.
            passwordToHash = stringBuilder.toString();
        }
        catch(NoSuchAlgorithmException nsae) {
            log("Can't generate a password hash", nsae);
        }
        return passwordToHash;
    }

    @SuppressLint("DefaultLocale")
    static String convertToBase64(final File file)
            throws IOException { return Base64.encodeToString(readFileToByteArray(file), Base64.DEFAULT); }

    static void writeBinaryFileFromBase64(final String base64String, final String outputFilePath) {
        // Step 1: Decode the base64 string into a byte array
        try {
            String sanitizedBase64String = replaceString(base64String, "\n", "");
            // The basic java.util decoder rejects line breaks, which is why they are removed
            // first. Malformed Base64 throws IllegalArgumentException to the caller, because only
            // IOException is caught.
            byte[] fileBytes = java.util.Base64.getDecoder().decode(sanitizedBase64String);
            // Step 2: Write the byte array to the output file
            try (FileOutputStream fos = new FileOutputStream(outputFilePath)) {
                fos.write(fileBytes);
            }
        }
        catch (IOException ioe) {
            log("Error writing guest database " + outputFilePath, ioe);
        }
    }

    static byte[] readFileToByteArray(final File file)
            throws IOException {
        byte[] bytes;
        try (FileInputStream fis = new FileInputStream(file)) {
            // The array is sized from the file's length at this moment. An empty file gives an
            // empty array, because reading into a zero-length array returns 0, not -1.
            bytes = new byte[(int) file.length()];
            int bytesRead = fis.read(bytes);
            if (bytesRead == -1) {
                // Handle read failure
                throw new IOException("Failed to read the file into a byte array.");
            }
        }
        return bytes;
    }

    static File getDownloadFile(final String fileName) {
        // Points into the shared public Downloads folder; the file itself is neither created nor
        // checked.
        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(downloadsFolder, fileName);
    }

    static String uriToBuildName(String uriString) {
        // A missing "/" or a trailing "/" gives "".
        int i = uriString.lastIndexOf('/');
        if (i == -1 || i == uriString.length() - 1)
            return "";
        uriString = uriString.substring(i + 1);
        if (uriString.endsWith(".apk"))
            uriString = uriString.substring(0, uriString.length() - 4);
        // The last segment must start with the 14 characters of "PlanarInfinity"; only the
        // prefix's length is used, so a different prefix is cut the same way.
        uriString = uriString.substring("PlanarInfinity".length());
        // Splits before each capital letter. The first piece, a space, and then the remaining
        // pieces run together form the result.
        String[] parts = MATCH_CAPS.split(uriString);
        StringBuilder s = new StringBuilder();
        for (i = 1; i < parts.length; i++) {
            s.append(parts[i]);
        }
        String snd = s.toString();
        return String.join(" ", parts[0], snd);
    }

    static String getFileName(final ContentResolver contentResolver, final Parcelable uriParcel) {
        // The parcel must be a Uri, because it is cast directly.
        Uri uri = (Uri) uriParcel;
        String result = null;
        // Objects.equals tolerates a null scheme, and the path is null-checked below, so a URI
        // with no display name and no path gives null.
        if (Objects.equals(uri.getScheme(), "content")) {
            try (Cursor cursor = contentResolver.query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int displayName = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (displayName > -1) {
                        result = cursor.getString(displayName);
                    }
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            if (result != null) {
                int cut = result.lastIndexOf('/');
                if (cut != -1)
                    result = result.substring(cut + 1);
            }
        }
        return result;
    }

    static Uri getImportIntentDataStream(final Intent passedIntent) {
        // Only VIEW intents count. EXTRA_STREAM is preferred over the intent's data, and any other
        // action or a null intent gives null.
        if (passedIntent != null && Intent.ACTION_VIEW.equals(passedIntent.getAction())) {
            Uri uri = passedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            return uri == null ? passedIntent.getData() : uri;
        }
        return null;
    }

    static boolean caseDiffersOrNamesAreIdentical(String a, String b) {
        // False only when the two differ by letter case alone: ("Run", "run") gives false, while
        // ("Run", "Run") and ("Run", "Lap") both give true. b must be non-null.
        return !b.equalsIgnoreCase(a) || b.equals(a);
    }

    static boolean differOnlyByCase(String a, String b) {
        // Null on either side gives false.
        return a != null && b != null && !a.equals(b) && a.equalsIgnoreCase(b);
    }

    /**
     * Supplier and Consumer cannot throw the checked JSONException, so these interfaces let the
     * guarded helpers below accept org.json lambdas.
     */
    interface getOrThrowJSONException<T> {
        T get() throws JSONException;
    }

    interface putOrThrowJSONException<T> {
        void accept(T value) throws JSONException;
    }

    static JSONObject newJSONSensor(final String sensor) {
        JSONObject address = new JSONObject();
        putString(address, "sensor", sensor);
        return address;
    }

    /**
     * Malformed JSON gives an empty object instead of an exception.
     */
    static JSONObject createJSONObject(final String blob) {
        try {
            return new JSONObject(blob);
        }
        catch (JSONException ex) {
            return new JSONObject();
        }
    }

    /**
     * Returns the names of the keys that start with the prefix, not their values. A null object,
     * or an empty one whose names() is null, gives an empty list.
     */
    static List<String> findJSONObjects(final JSONObject object
            ,     final String startsWith) {
        final List<String> matches = new ArrayList<>(0);
        final JSONArray keys = object == null ? null : object.names();
        int i = 0;
        while (keys != null && i < keys.length()) {
            try {
                String key = keys.getString(i);
                if (key.startsWith(startsWith))
                    matches.add(key);
            }
            catch (JSONException | NumberFormatException ex) {
                log("Error parsing JSON: " + object, ex);
            }
            i++;
        }
        return matches;
    }

    static void sortArrayIgnoreCase(final String[] array) {
       // Sorts in place. Arrays.sort on objects is stable, so strings equal apart from case keep
       // their original order.
       Arrays.sort(array, String.CASE_INSENSITIVE_ORDER);
    }

    /**
     * A missing key returns the default without calling the getter. A key that is present but has
     * the wrong type, JSON null included, throws inside the getter; that is logged when
     * isProduction() is true, and the default is returned. object must be non-null.
     */
    static <T> T getJSONObjectValueGuarded(  final JSONObject              object
            ,      final String                    key
            ,      final getOrThrowJSONException<T> getOrThrow
            , final T                             defaultValue) {
        if (object.has(key)) {
            try {
                return getOrThrow.get();
            } catch (JSONException ex) {
                if (isProduction())
                    Log.e("PLANAR INFINITY"
                            , "Error getting JSON value "
                                    + key
                                    + " from "
                                    + object
                            , ex);
            }
        }
        return defaultValue;
    }

    /**
     * If org.json rejects the value, such as a NaN or infinite double, the failure is logged and
     * the existing entry stays unchanged.
     */
    static <T> void putJSONObjectValueGuarded(  final JSONObject              object
            ,     final String                    key
            ,     final putOrThrowJSONException<T> putOrThrow
            , final T                             value) {
        try {
            putOrThrow.accept(value);
        } catch (JSONException ex) {
            if (isProduction())
                Log.e("PLANAR INFINITY"
                        , "Error getting JSON value "
                                + key
                                + " from "
                                + object
                        , ex);
        }
    }

    static boolean getBoolean(final JSONObject  object
            ,      final String      key
            ,      final boolean     otherwise) {
        // org.json's getBoolean also accepts the strings "true" and "false" in any case.
        return
                getJSONObjectValueGuarded(object
                        , key
                        , () -> object.getBoolean(key)
                        , otherwise ); }

    static void putBoolean(final JSONObject object
            ,     final String     key
            ,     final boolean    bool) {
        // in serialization, not printing false publish values prevents
        // these key-value pairs from accumulating like cruft
        if (!bool && object.has(key)
                && key.startsWith("Publish ")) {
            object.remove(key);
        }
        else {
            putJSONObjectValueGuarded(object
                    , key
                    , value -> object.put(key, value)
                    , bool ); } }

    static Long getLong(final JSONObject  object
            ,     final String      key) {
        // A missing or unconvertible value gives null.
        return
                getJSONObjectValueGuarded(object
                        , key
                        , () -> object.getLong(key)
                        , null ); }

    static Integer getInt(final JSONObject  object
            , final String      key
            , final Integer     otherwise) {
        return
                getJSONObjectValueGuarded(object
                        , key
                , () -> object.getInt(key)
                        , otherwise ); }

    static String hideRedundantMeridiemSymbol(String timeNotary) {
            // Word boundaries stop matches inside words such as "AMP", and lowercase "am" is not
            // matched. The pattern is compiled on every call.
            String regex = "(\\bAM\\b|\\bPM\\b)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(timeNotary);
            if (matcher.find()) {
                // Wrap AM|PM in an HTML span with the style to hide it, preserving its space
                return matcher.replaceAll("<span style=\"visibility: hidden;\">$1</span>");
            }
            return timeNotary;
        }

    static void putLong(final JSONObject  object
            ,     final String      key
            , final long value) { putJSONObjectValueGuarded(object
            , key
            , value1 -> object.put(key, value1)
            , value ); }

    /**
     * Missing, null and zero all give 0.0; the overload below tells them apart.
     */
    static double getDouble(final JSONObject  object
            , final String      key) { return
            getJSONObjectValueGuarded(object
                    , key
                    , () -> object.getDouble(key)
                    , 0.0 ); }

    static Double getDouble(final JSONObject  object
            ,      final String      key
            ,      final Double      otherwise) { return
            getJSONObjectValueGuarded(object
                    , key
                    , () -> {
                        // JSON null is checked first because getDouble throws on it, which would
                        // return otherwise instead of null. A missing key still gives otherwise.
                        boolean isNull = object.isNull(key);
                        return isNull ? null : object.getDouble(key); }
                    , otherwise ); }

    /**
     * org.json rejects NaN and infinite values; the guard logs the failure and leaves the key
     * unchanged.
     */
    static void putDouble(final JSONObject object
            ,     final String     key
            , final double         number) {
        putJSONObjectValueGuarded(object
                , key
                , value -> object.put(key, value)
                , number ); }

    static void putNullableDouble(final JSONObject object
            ,     final String     key
            ,     final Double     number) {
        if (number != null) {
            putJSONObjectValueGuarded(object
                            , key
                            , value -> object.put(key, value)
                            , number ); }
        else {
            // Writing JSONObject.NULL keeps the key present, so getDouble with a default reads it
            // back as null rather than as the default.
            putJSONObjectValueGuarded(object
                    , key
                    , value -> object.put(key, value)
                    , JSONObject.NULL ); } }

    static String getString(final JSONObject  object
            ,       final String      key
            ,       final String      otherwise) {
        // A null object gives otherwise, and org.json's getString turns numbers into text, so 5 is
        // read as "5".
        return object == null
                ? otherwise
                : getJSONObjectValueGuarded(
                        object
                      , key
                      , () -> object.getString(key)
                      , otherwise ); }

    static void putString(final JSONObject object
            ,     final String     key
            ,     final String     slug) {
        // org.json removes the key when put is given a null value, so a null slug deletes any
        // earlier entry.
        putJSONObjectValueGuarded(object
                , key
                , value -> object.put(key, value), slug ); }

    /**
     * Decides whether the parse and JSON errors above are logged: they are written only when
     * Build.HARDWARE is non-null.
     */
    static boolean isProduction() { return Build.HARDWARE != null; }

    /**
     * Converts between a run's stored text and its JSONObject. Null text gives an empty object,
     * and a null object gives "".
     */
    static final class JSONRunStashConverter {
        public static String ConvertSource(JSONObject jsonObject) {
            return jsonObject != null ? jsonObject.toString() : ""; }

        public static JSONObject ConvertSource(String input) {
                if (input == null) {
                    return createJSONObject("{}");
                }
                else
                    return
                            !input.startsWith("{")
                            ? newJSONAddress(input)
                            : createJSONObject(input); }

        static JSONObject newJSONAddress(final String address) {
            JSONObject jsonObject = new JSONObject();
            putString(jsonObject, "address", address);
            return jsonObject; }
    }

    /**
     * Same scheme for steps, except that a null object gives null rather than "", and bare text
     * becomes {"annotation": text}.
     */
    static final class JSONStepStashConverter {
        public static String ConvertSource(JSONObject jsonObject) {
            return jsonObject != null ? jsonObject.toString() : null; }

        public static JSONObject ConvertSource(String input) {
            if (input == null) {
                return createJSONObject("{}");
            }
            else
                return !input.startsWith("{")
                        ? newJSONAnnotation(input)
                        : createJSONObject(input); }

        static JSONObject newJSONAnnotation(final String value) {
            JSONObject jsonObject = new JSONObject();
            putString(jsonObject, "annotation", value);
            return jsonObject; }
    }

    /**
     * Same scheme for devices: a null object gives "", and bare text becomes {"sensor": text}
     * through newJSONSensor.
     */
    static final class JSONDeviceStashConverter {
        public static String ConvertSource(JSONObject jsonObject) {
            return jsonObject != null ? jsonObject.toString() : ""; }

        public static JSONObject ConvertSource(String input) {
            if (input == null) {
                return createJSONObject("{}");
            }
            else
                return !input.startsWith("{")
                        ? newJSONSensor(input)
                        : createJSONObject(input); }
    }
}
