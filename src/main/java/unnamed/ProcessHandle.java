package unnamed;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/** The engine child process: the tunnel pipe handed to it, the lines it writes, and how its shutdown went. */
public final class ProcessHandle {
    public final Process process;
    public final Object lock = new Object();
    public final AtomicBoolean fdClosed = new AtomicBoolean();
    public final FileDescriptor pipeFd;
    public volatile String reply;
    public volatile boolean exitResult;
    private final BufferedReader output;

    public ProcessHandle(Process process, FileDescriptor pipeFd) {
        this.process = process;
        this.pipeFd = pipeFd;
        this.output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
    }

    /** The next line the engine wrote, or null when none is waiting. */
    public synchronized String pollReply() throws IOException {
        return output.ready() ? output.readLine() : null;
    }

    public void stop() {
        process.destroy();
    }
}
