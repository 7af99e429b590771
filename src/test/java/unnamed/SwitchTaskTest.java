/*
 * Tests SwitchTask, whose invoke acts on its payload according to an int kind. Each test pins what
 * some kinds give; kind 99, like the constructor taking a Value and a long, hands the payload back
 * unchanged.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.io.File;
import java.util.concurrent.CancellationException;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SwitchTaskTest {
    /**
     * Each call builds a fresh task, so no state carries over between kinds.
     */
    private static Object run(int kind, Object payload) {
        return new SwitchTask(kind, payload).invoke();
    }

    private static SQLiteDatabase open(DbConfig config) {
        return ((DbHelper) run(12, config)).getWritableDatabase();
    }

    @Test
    public void opensDatabases() {
        Context context = RuntimeEnvironment.getApplication();
        // created is a one-element array so that the anonymous callback can increment it.
        int[] created = {0};
        DbHelper.Callback callback = new DbHelper.Callback(1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                created[0]++;
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // The test pairs DbConfig's first flag with the no-backup directory and its third flag
        // with write-ahead logging. With both false, the file lands at getDatabasePath.
        SQLiteDatabase noBackup = open(new DbConfig(context, "a.db", callback, true, false, true));
        assertEquals(new File(context.getNoBackupFilesDir(), "a.db").getAbsolutePath(), noBackup.getPath());
        assertTrue(noBackup.isWriteAheadLoggingEnabled());
        assertEquals(1, created[0]);
        SQLiteDatabase plain = open(new DbConfig(context, "b.db", callback, false, false, false));
        assertEquals(context.getDatabasePath("b.db").getAbsolutePath(), plain.getPath());
        assertFalse(plain.isWriteAheadLoggingEnabled());
        // A null name gives SQLite's in-memory path even with the first flag set.
        assertEquals(":memory:", open(new DbConfig(context, null, null, true, false, false)).getPath());
        SQLiteDatabase memory = (SQLiteDatabase) run(7, new Holder(7, null, null));
        memory.execSQL("CREATE TABLE t (x)");
        assertEquals(":memory:", memory.getPath());
    }

    @Test
    public void simpleKinds() {
        assertEquals(20f, ((Dp) run(22, new Metrics(0.5f))).value, 0f);
        // Progress 42 gives 0.42, the percentage as a fraction, and a null progress gives 0.
        assertEquals(0.42f, (Float) run(3, new Progress(42)), 1e-6f);
        assertEquals(0f, (Float) run(3, new Progress(null)), 0f);
        Object payload = new Object();
        assertSame(payload, run(99, payload));
        assertSame(payload, new SwitchTask(new Value(payload), 0L).invoke());
    }

    @Test
    public void sessionRunningGivesFalse() {
        Session session = new Session();
        SessionHolder holder = new SessionHolder(session);
        // Kind 15 gives false only between start and complete.
        assertEquals(true, run(15, holder));
        session.start();
        assertEquals(false, run(15, holder));
        session.complete();
        assertEquals(true, run(15, holder));
    }

    @Test
    public void deferredNeedsValue() {
        Deferred deferred = new Deferred((d, value) -> value + "!");
        // A Deferred with no value is refused. Once the value is set, it goes through the
        // Deferred's function, so "v" becomes "v!".
        assertThrows(IllegalArgumentException.class, () -> run(24, deferred));
        deferred.value = "v";
        assertEquals("v!", run(24, deferred));
    }

    @Test
    public void recomposerShutdownCancelsAwaiter() {
        Recomposer recomposer = new Recomposer();
        Waiter waiter = new Waiter();
        recomposer.frameWaiter = waiter;
        recomposer.state.setValue(State.Idle);
        // While Idle, kind 23 resumes the frame waiter with Unit. Once ShuttingDown, it throws a
        // CancellationException whose cause is closeCause.
        run(23, recomposer);
        assertSame(Unit.INSTANCE, waiter.value);
        recomposer.state.setValue(State.ShuttingDown);
        recomposer.closeCause = new IllegalStateException("closed");
        CancellationException e = assertThrows(CancellationException.class, () -> run(23, recomposer));
        assertSame(recomposer.closeCause, e.getCause());
    }

    @Test
    public void emptyBundleGivesNull() {
        // Kind 25 gives null when the writer leaves the bundle empty, and the filled bundle
        // otherwise.
        assertNull(run(25, new BundleSource(bundle -> { })));
        Bundle saved = (Bundle) run(25, new BundleSource(bundle -> bundle.putString("k", "v")));
        assertEquals("v", saved.getString("k"));
    }
}
