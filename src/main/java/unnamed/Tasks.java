/*
 * Runs a Job on the caller's thread by calling its run method directly.
 */
package unnamed;

/** Runs jobs. */
public final class Tasks {
    private Tasks() {
    }

    public static void run(Job job) {
        job.run();
    }
}
