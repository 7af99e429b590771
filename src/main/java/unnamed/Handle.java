package unnamed;

/** A handle resolved from some content. */
public interface Handle {
}
