package unnamed;

/** A progress in percent, or null when unknown. */
public final class Progress {
    public final Integer percent;

    public Progress(Integer percent) {
        this.percent = percent;
    }
}
