package unnamed;

/** Marks the activity's setup steps; open() is true between begin and finish. */
public final class Scope {
    private int depth;

    public void begin() {
        depth++;
    }

    public void finish() {
        depth--;
    }

    public boolean open() {
        return depth > 0;
    }
}
