package unnamed;

/** A progress fraction for interpolated sizes. */
public final class Metrics {
    private final float fraction;

    public Metrics(float fraction) {
        this.fraction = fraction;
    }

    public float fraction() {
        return fraction;
    }
}
