package unnamed;

/** Base of observable values. */
public abstract class Observable {
}
