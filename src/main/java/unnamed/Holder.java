package unnamed;

import android.database.sqlite.SQLiteDatabase;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** A kind-tagged target and config: a host verifier (kind 8), a view holder, a database opener. */
public final class Holder implements HostnameVerifier {
    public final int kind;
    public final Object target;
    public final Object config;

    public Holder(int kind, Object target, Object config) {
        this.kind = kind;
        this.target = target;
        this.config = config;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return kind == 8 && ((String) target).equalsIgnoreCase(hostname);
    }

    public SQLiteDatabase create(String name) {
        return SQLiteDatabase.openOrCreateDatabase(name, null);
    }
}
