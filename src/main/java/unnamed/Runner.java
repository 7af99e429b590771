package unnamed;

/** A runnable chosen by kind; kind 0 makes its tracker track. */
public final class Runner implements Runnable {
    public final int kind;
    public final Object target;

    public Runner(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind == 0) {
            ((Tracker) target).track();
        }
    }
}
