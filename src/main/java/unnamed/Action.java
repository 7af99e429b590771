package unnamed;

/** An action taking one argument. */
public interface Action {
    void invoke(Object argument);
}
