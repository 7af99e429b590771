package unnamed;

/** The API settings, the address and an optional pinned CA in PEM, and the wall clock. */
public final class Clock {
    public final String url;
    public final String caCertificate;

    public Clock(String url, String caCertificate) {
        this.url = url;
        this.caCertificate = caCertificate;
    }

    public long now() {
        return System.currentTimeMillis();
    }
}
