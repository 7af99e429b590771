package unnamed;

/** Something that gives access to a source. */
public interface Lookup {
}
