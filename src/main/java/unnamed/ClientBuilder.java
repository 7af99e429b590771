/*
 * A mutable settings record that ClientImpl reads on every call. The redirect and retry flags
 * default to true. ClientImpl uses the connect and read timeouts, redirect following, the socket
 * factory and the hostname verifier.
 */
package unnamed;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/** Settings of the API HTTP client; times are in milliseconds. */
public final class ClientBuilder {
    public long connectTimeout;
    public long readTimeout;
    public long writeTimeout;
    public long callTimeout;
    public boolean followRedirects = true;
    public boolean followSslRedirects = true;
    public boolean retryOnConnectionFailure = true;
    public ConnectionPool connectionPool;
    public HostnameVerifier hostnameVerifier;
    public Object routeDatabase;
    public SSLSocketFactory sslSocketFactory;
    public X509TrustManager trustManager;
    public ChainCleaner certificateChainCleaner;
}
