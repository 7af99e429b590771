package unnamed;

import javax.net.ssl.X509TrustManager;

/** Ties certificate chain checks to the trust manager of the pinned CA. */
public final class ChainCleaner {
    public static final ChainCleaner INSTANCE = new ChainCleaner(null);

    public final X509TrustManager trustManager;

    private ChainCleaner(X509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public ChainCleaner cleanerFor(X509TrustManager trustManager) {
        return new ChainCleaner(trustManager);
    }
}
