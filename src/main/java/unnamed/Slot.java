package unnamed;

/** A slot handed out by index. */
public interface Slot {
}
