package unnamed;

/** An animation from a seed, at its current value. */
public final class Animation {
    public final Seed seed;
    public float value;

    public Animation(Seed seed, float value) {
        this.seed = seed;
        this.value = value;
    }
}
