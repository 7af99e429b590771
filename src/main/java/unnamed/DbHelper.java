/*
 * Adapts SQLiteOpenHelper to a DbHelper.Callback. The framework's onCreate and onUpgrade calls are
 * forwarded to the callback when one is given. onOpen stores the opened database in the shared
 * Hooks so other code can reach it. A downgrade either fails in the framework or wipes every user
 * table and rebuilds the schema through onCreate.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Opens a database; a downgrade drops and recreates the tables only when data loss is allowed. */
public final class DbHelper extends SQLiteOpenHelper {
    private final Hooks hooks;
    private final Callback callback;
    private final boolean allowDataLoss;

    public DbHelper(Context context, String name, Hooks hooks, Callback callback, boolean allowDataLoss) {
        // Without a callback the version is 1, and onCreate and onUpgrade do nothing.
        super(context, name, null, callback != null ? callback.version : 1);
        this.hooks = hooks;
        this.callback = callback;
        this.allowDataLoss = allowDataLoss;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (callback != null) {
            callback.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (callback != null) {
            callback.onUpgrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (!allowDataLoss) {
            // The framework's default downgrade throws, so the wipe below runs only when
            // allowDataLoss is true.
            super.onDowngrade(db, oldVersion, newVersion);
        }
        // The names are collected and the cursor is closed before any DROP runs, so the schema
        // table is not changed while it is being read. Internal sqlite_ tables and
        // android_metadata are left in place.
        List<String> tables = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        for (String table : tables) {
            db.execSQL("DROP TABLE IF EXISTS \"" + table + '"');
        }
        onCreate(db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        hooks.database = db;
    }

    /** Creates and upgrades the schema of the given version. */
    public abstract static class Callback {
        public final int version;

        protected Callback(int version) {
            this.version = version;
        }

        public abstract void onCreate(SQLiteDatabase db);

        public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }
}
