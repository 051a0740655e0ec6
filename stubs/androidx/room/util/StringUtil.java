// Stand-in for AndroidX Room's StringUtil (not served in the needed version): only the members this app calls.
package androidx.room.util;

public final class StringUtil {
    private StringUtil() {
    }

    /** Appends count comma-separated "?" placeholders. */
    public static void appendPlaceholders(StringBuilder builder, int count) {
        for (int i = 0; i < count; i++)
            builder.append(i == 0 ? "?" : ",?");
    }
}
