package unnamed;

/** What an animation starts from. */
public interface Seed {
}
