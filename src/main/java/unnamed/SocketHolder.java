package unnamed;

import android.net.LocalSocket;

/** Holds the local socket of the engine's control channel. */
public final class SocketHolder {
    public LocalSocket socket;
}
