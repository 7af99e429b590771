package unnamed;

import kotlinx.coroutines.channels.Channel;

/** An entry signalled through its channel. */
public final class Entry {
    public final Channel<Object> channel;

    public Entry(Channel<Object> channel) {
        this.channel = channel;
    }
}
