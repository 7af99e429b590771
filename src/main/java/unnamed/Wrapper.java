package unnamed;

/** Something that wraps a value. */
public interface Wrapper {
}
