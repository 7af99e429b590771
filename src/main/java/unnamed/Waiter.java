package unnamed;

/** A frame waiter; remembers the value it was resumed with. */
public final class Waiter implements Resumer {
    public boolean resumed;
    public Object value;

    @Override
    public void resume(Object value) {
        this.value = value;
        resumed = true;
    }
}
