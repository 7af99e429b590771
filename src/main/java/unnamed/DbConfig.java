/*
 * Groups the settings for opening a database: the context and name, the callback that creates and
 * upgrades the schema, and three flags. All fields are public and final and are set once by the
 * constructor without checks, so a null context, name or callback is kept as given.
 */
package unnamed;

import android.content.Context;

/** How to open a database. */
public final class DbConfig {
    public final Context context;
    public final String name;
    public final DbHelper.Callback callback;
    public final boolean useNoBackupDirectory;
    public final boolean allowDataLoss;
    public final boolean writeAheadLoggingEnabled;

    public DbConfig(Context context, String name, DbHelper.Callback callback, boolean useNoBackupDirectory, boolean allowDataLoss, boolean writeAheadLoggingEnabled) {
        this.context = context;
        this.name = name;
        this.callback = callback;
        this.useNoBackupDirectory = useNoBackupDirectory;
        this.allowDataLoss = allowDataLoss;
        this.writeAheadLoggingEnabled = writeAheadLoggingEnabled;
    }
}
