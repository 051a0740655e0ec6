// Stand-in for AndroidX Room's SQLiteStatementUtil (not served in the needed version): only the members this app
// calls, over android.database.sqlite.
package androidx.room.util;

import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

public final class SQLiteStatementUtil {
    private SQLiteStatementUtil() {
    }

    /** The result column called name (exactly, then `name`, then ending in .name or .`name`), or -1. */
    public static int getColumnIndex(SQLiteStatement statement, String name) {
        int count = statement.getColumnCount();
        for (int i = 0; i < count; i++)
            if (name.equals(statement.getColumnName(i)))
                return i;
        String quoted = "`" + name + "`";
        for (int i = 0; i < count; i++)
            if (quoted.equals(statement.getColumnName(i)))
                return i;
        for (int i = 0; i < count; i++) {
            String column = statement.getColumnName(i);
            if (column.endsWith("." + name) || column.endsWith("." + quoted))
                return i;
        }
        return -1;
    }

    public static int getColumnIndexOrThrow(SQLiteStatement statement, String name) {
        int index = getColumnIndex(statement, name);
        if (index >= 0)
            return index;
        List<String> columns = new ArrayList<>();
        for (int i = 0; i < statement.getColumnCount(); i++)
            columns.add(statement.getColumnName(i));
        throw new IllegalArgumentException("Column '" + name + "' does not exist. Available columns: " + columns);
    }
}
