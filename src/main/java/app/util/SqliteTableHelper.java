package app.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SqliteTableHelper {

    private final Context context;

    private final String contextClassName;
    private SQLiteDatabase database;

    public SqliteTableHelper(Context context) {

        this.context = context;
        contextClassName = context.getClass().getName();

    }

    /**
     * Checks to see if a table in a given database exists
     *
     * @param db        the database containing the table in question
     * @param tableName the table name
     * @return true if it exists, false otherwise
     */
    private boolean tableExists(SQLiteDatabase db, String tableName) {

        boolean result = false;

        try {

            // Null input returns false without querying.
            if (tableName == null || db == null) {

                return false;

            }

            if (db.isOpen()) {

                String sql = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";

                // Bound arguments. type = 'table' excludes views and indexes with the same name.
                Cursor cursor = db.rawQuery(sql, new String[]{"table", tableName});
                if (cursor.moveToFirst()) {
                    int totalRows = cursor.getInt(0);
                    cursor.close();
                    result = totalRows > 0;
                }

            }

        } catch (Exception e) {

            AppLog.logException(contextClassName, "doesTableExist", e);

        }

        return result;

    }

    /**
     * Queries a table from an sqlite database using a database path, and returns the number of rows found
     *
     * @param databaseWithPath the sqlite database path
     * @param tableName        the table name to query
     * @return the number of rows found in that table
     */
    public int countTableRows(String databaseWithPath, String tableName) {

        // A new connection is opened on each call and closed before returning. A missing table
        // counts as zero rows.
        database = SQLiteDatabase.openDatabase(databaseWithPath, null, SQLiteDatabase.OPEN_READWRITE);
        if (!tableExists(database, tableName)) {
            database.close();
            return 0;
        }

        // the table name is quoted as an identifier since it cannot be bound as an argument
        String query = "SELECT _ID FROM \"" + tableName.replace("\"", "\"\"") + "\"";

        // Counts by fetching every row, so the table needs an _ID column. The name my"tab is
        // quoted as "my""tab".
        try (Cursor cursor = database.rawQuery(query, null)) {
            return cursor.getCount();
        } finally {
            database.close();
        }
    }

}
