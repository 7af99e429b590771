package unnamed;

import android.database.sqlite.SQLiteDatabase;

/** Keeps the database a helper last opened. */
public final class Hooks {
    public final int kind;
    public SQLiteDatabase database;

    public Hooks(int kind) {
        this.kind = kind;
    }
}
