package unnamed;

/** How many idle connections the client keeps alive, and for how many minutes. */
public final class ConnectionPool {
    public final int maxIdleConnections;
    public final long keepAliveMinutes;

    public ConnectionPool(int maxIdleConnections, long keepAliveMinutes) {
        this.maxIdleConnections = maxIdleConnections;
        this.keepAliveMinutes = keepAliveMinutes;
    }
}
