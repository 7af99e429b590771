package unnamed;

import android.os.Handler;

/** Something tracked on its own scheduler. */
public interface Tracker {
    Handler scheduler();

    void track();
}
