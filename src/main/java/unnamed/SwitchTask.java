/*
 * A single Producer whose invoke runs one of many small tasks chosen by an integer kind, each
 * branch casting the stored payload to the type it expects. Branches range from UI helpers and
 * lifecycle hooks to building a database helper and building an HTTP client with fixed timeouts
 * and an optional sole trusted CA. Any throwable, including checked ones from the URI and
 * certificate code, is rethrown unchanged, so callers see it without a declared throws clause.
 * Unknown kinds return the payload as is.
 */
package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.NoSuchElementException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import kotlin.Lazy;
import kotlin.Unit;

public final class SwitchTask implements Producer {
    /**
     * Selects the branch in invoke; the payload must have the type that branch casts to, or a
     * ClassCastException is thrown.
     */
    public final int kind;
    public final Object payload;

    /**
     * Fixes the kind at 2, so invoke reads the payload as a Value and returns its value field; the
     * long argument is not stored.
     */
    public SwitchTask(Wrapper wrapper, long l) {
        this.kind = 2;
        this.payload = wrapper;
    }

    @Override
    public final Object invoke() {
        try {
            int kind = this.kind;
            Object object = this.payload;
            switch (kind) {
                // Looks up the layout's Measure and caches it, along with a snapshot of its
                // context, colors, size and padding, or null when none is found.
                case 28: {
                    Layout layout = (Layout) object;
                    Measure measure = (Measure) Code.find(layout, Keys.MEASURE);
                    layout.measure = measure;
                    Snapshot cache = measure != null ? new Snapshot(measure.context, measure.colors, measure.size, measure.padding) : null;
                    layout.cache = cache;
                    return Unit.INSTANCE;
                }
                case 27: {
                    Tracker tracker = (Tracker) object;
                    // Posts a runner to the tracker's scheduler instead of running it inline.
                    tracker.scheduler().post(new Runner(0, tracker));
                    return Unit.INSTANCE;
                }
                case 26: {
                    return Gate.open((Request) object);
                }
                case 25: {
                    BundleSource bundleSource = (BundleSource) object;
                    Bundle bundle = Dispatch.bundleOf();
                    // Lets the owner write its saved state into a fresh bundle; an empty bundle is
                    // returned as null.
                    bundleSource.owner.save(bundle);
                    return bundle.isEmpty() ? null : bundle;
                }
                case 24: {
                    Deferred deferred = (Deferred) object;
                    final Initializer initializer = deferred.initializer;
                    final Object value = deferred.value;
                    // The initializer needs a value already set; a null value is rejected with
                    // IllegalArgumentException.
                    if (value != null) {
                        return initializer.compute(deferred, value);
                    }
                    throw new IllegalArgumentException("Value should be initialized");
                }
                case 23: {
                    Recomposer recomposer = (Recomposer) object;
                    Waiter awaitFrame;
                    // Takes the awaiter and checks the state under the recomposer lock; a state at
                    // or before ShuttingDown throws a CancellationException with the stored close
                    // cause attached.
                    synchronized (recomposer.lock) {
                        awaitFrame = recomposer.awaitFrame();
                        if (recomposer.state.getValue().compareTo(State.ShuttingDown) <= 0) {
                            CancellationException exception = new CancellationException("Recomposer shutdown; frame clock awaiter will never resume");
                            exception.initCause(recomposer.closeCause);
                            throw exception;
                        }
                    }
                    // The awaiter is resumed outside the lock, and only when one was returned.
                    if (awaitFrame != null) {
                        awaitFrame.resume(Unit.INSTANCE);
                    }
                    return Unit.INSTANCE;
                }
                case 22: {
                    // Interpolates between 24 and 16 dp using the metric's fraction.
                    return new Dp(UiUtils.lerp(24.0f, 16.0f, ((Metrics) object).fraction()));
                }
                case 21: {
                    return (Handle) Lookups.resolve(((Container) object).content());
                }
                case 20: {
                    final ProcessHandle processHandle = (ProcessHandle) ((ConfigHolder) object).process;
                    // A null process makes this branch a no-op.
                    if (processHandle != null) {
                        processHandle.stop();
                    }
                    return Unit.INSTANCE;
                }
                case 19: {
                    return ((SocketHolder) object).socket;
                }
                case 18: {
                    return ((ProcessHandle) object).process.isAlive();
                }
                case 17: {
                    final Action action = (Action) object;
                    action.invoke(null);
                    return Unit.INSTANCE;
                }
                case 16: {
                    // The false flag makes this a connection that is not a full editor.
                    return new BaseInputConnection(((ViewHolder) object).view, false);
                }
                case 15: {
                    final Session session = ((SessionHolder) object).session;
                    // True when the session has not started or has already completed.
                    return !session.isStarted() || session.isCompleted();
                }
                case 14: {
                    final Object systemService = ((View) ((Holder) object).target).getContext().getSystemService("input_method");
                    // A null system service fails here with a NullPointerException before the
                    // cast.
                    systemService.getClass();
                    return (InputMethodManager) systemService;
                }
                case 13: {
                    return Sources.of(((Provider) object).get());
                }
                case 12: {
                    final DbConfig dbConfig = (DbConfig) object;
                    SQLiteOpenHelper sqLiteOpenHelper;
                    // The database file goes under the no-backup files directory only when a name
                    // is given and that option is set; otherwise the name, possibly null, is
                    // passed through unchanged.
                    if (dbConfig.name != null && dbConfig.useNoBackupDirectory) {
                        final Context context = dbConfig.context;
                        final String name = dbConfig.name;
                        sqLiteOpenHelper = new DbHelper(dbConfig.context, new File(context.getNoBackupFilesDir(), name).getAbsolutePath(), new Hooks(12), dbConfig.callback, dbConfig.allowDataLoss);
                    }
                    else {
                        sqLiteOpenHelper = new DbHelper(dbConfig.context, dbConfig.name, new Hooks(12), dbConfig.callback, dbConfig.allowDataLoss);
                    }
                    // Write-ahead logging is set from the config before the helper is returned.
                    sqLiteOpenHelper.setWriteAheadLoggingEnabled(dbConfig.writeAheadLoggingEnabled);
                    return sqLiteOpenHelper;
                }
                case 11: {
                    ((Resource) object).close();
                    return Unit.INSTANCE;
                }
                case 10: {
                    // Forces the lazy value, computing it on first access.
                    return ((Lazy) object).getValue();
                }
                case 9: {
                    return new Animation((Seed) object, 0.0f);
                }
                case 8: {
                    ((Entry) object).channel.offer(Unit.INSTANCE);
                    return Unit.INSTANCE;
                }
                case 7: {
                    return ((Holder) object).create(":memory:");
                }
                case 6: {
                    return (Result) object;
                }
                case 5: {
                    // Builds the HTTP client; a configured CA certificate becomes the only trusted root
                    final Clock config = (Clock) object;
                    // Only the host of the configured URL is kept; it goes to the hostname
                    // verifier below together with the config.
                    final String host = new URI(config.url).getHost();
                    final ClientBuilder clientBuilder = new ClientBuilder();
                    // Connect 5, read 15, write 10 and call 15 seconds, each converted to milliseconds.
                    clientBuilder.connectTimeout = TimeUnit.SECONDS.toMillis(5L);
                    clientBuilder.readTimeout = TimeUnit.SECONDS.toMillis(15L);
                    clientBuilder.writeTimeout = TimeUnit.SECONDS.toMillis(10L);
                    clientBuilder.callTimeout = TimeUnit.SECONDS.toMillis(15L);
                    // Redirects of both kinds and retry on connection failure are turned off.
                    clientBuilder.followRedirects = false;
                    clientBuilder.followSslRedirects = false;
                    clientBuilder.retryOnConnectionFailure = false;
                    clientBuilder.connectionPool = new ConnectionPool(2, 2L);
                    final Holder hostnameVerifier = new Holder(8, host, config);
                    // routeDatabase is cleared whenever the verifier differs from the one already
                    // set; the TLS block below does the same for the socket factory and trust
                    // manager.
                    if (hostnameVerifier != clientBuilder.hostnameVerifier) {
                        clientBuilder.routeDatabase = null;
                    }
                    clientBuilder.hostnameVerifier = hostnameVerifier;
                    // An empty certificate string leaves the builder's default TLS settings in
                    // place.
                    if (config.caCertificate.length() > 0) {
                        final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                        // The certificate text is encoded as UTF-8 and parsed as a single X.509
                        // certificate.
                        final byte[] bytes = config.caCertificate.getBytes(StandardCharsets.UTF_8);
                        final Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(bytes));
                        final X509Certificate x509Certificate = (X509Certificate) certificate;
                        // getBasicConstraints returns -1 for a certificate that is not a CA, so
                        // only a CA certificate passes; checkValidity then throws if the current
                        // time is outside its validity period.
                        if (x509Certificate.getBasicConstraints() < 0) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        x509Certificate.checkValidity();
                        // Loading with null creates an empty key store of the default type, which
                        // then holds just this certificate under a fixed alias.
                        final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        keyStore.load(null);
                        keyStore.setCertificateEntry("scoped-beta-ca", x509Certificate);
                        final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                        trustManagerFactory.init(keyStore);
                        final TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                        // Exactly one X509TrustManager must come out of the factory: a second one
                        // throws IllegalArgumentException, and none throws NoSuchElementException.
                        boolean found = false;
                        TrustManager trustManager = null;
                        for (final TrustManager candidate : trustManagers) {
                            if (candidate instanceof X509TrustManager) {
                                if (found) {
                                    throw new IllegalArgumentException("Array contains more than one matching element.");
                                }
                                found = true;
                                trustManager = candidate;
                            }
                        }
                        if (!found) {
                            throw new NoSuchElementException("Array contains no element matching the predicate.");
                        }
                        final X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                        final SSLContext sslContext = SSLContext.getInstance("TLS");
                        // Only trust managers are supplied; the null key managers and null random
                        // source leave those to the provider defaults.
                        sslContext.init(null, new X509TrustManager[] { x509TrustManager }, null);
                        final SSLSocketFactory socketFactory = sslContext.getSocketFactory();
                        // routeDatabase is cleared when the socket factory differs, or when the
                        // factory matches but the trust manager differs.
                        if (!socketFactory.equals(clientBuilder.sslSocketFactory)) {
                            clientBuilder.routeDatabase = null;
                        }
                        else if (!x509TrustManager.equals(clientBuilder.trustManager)) {
                            clientBuilder.routeDatabase = null;
                        }
                        clientBuilder.sslSocketFactory = socketFactory;
                        // The certificate chain cleaner is built from the same trust manager that
                        // was just installed.
                        clientBuilder.certificateChainCleaner = ChainCleaner.INSTANCE.cleanerFor(x509TrustManager);
                        clientBuilder.trustManager = x509TrustManager;
                    }
                    return new ClientImpl(clientBuilder);
                }
                case 4: {
                    Dispatch.handle((Event) object);
                    return Unit.INSTANCE;
                }
                case 3: {
                    // Converts a percent to a fraction, treating a null percent as 0; for example,
                    // 45 gives 0.45.
                    final Integer percent = ((Progress) object).percent;
                    float fraction;
                    if (percent != null) {
                        fraction = percent.intValue();
                    }
                    else {
                        fraction = 0.0f;
                    }
                    return fraction / 100.0f;
                }
                case 2: {
                    return ((Value) object).value;
                }
                case 1: {
                    return ((Pending) object).value();
                }
                case 0: {
                    Tasks.run((Job) object);
                    return Unit.INSTANCE;
                }
                default:
                    return object;
            }
        } catch (Throwable thrown) {
            // sneakyThrow always throws, so this throw never completes; it is there only to
            // satisfy the compiler's flow check.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * General constructor: the kind picks the branch in invoke, and the payload must match that
     * branch's cast.
     */
    public SwitchTask(int kind, final Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable leaves as it is,
        // checked or not.
        throw (T) thrown;
    }
}
