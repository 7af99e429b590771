package unnamed;

/** The failure a task completes with. */
public class TaskException extends Exception {
    public TaskException(String message) {
        super(message);
    }
}
