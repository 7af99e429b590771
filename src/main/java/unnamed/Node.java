package unnamed;

/** A node of a modifier chain. */
public interface Node {
}
