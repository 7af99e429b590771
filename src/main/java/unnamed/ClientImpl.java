/*
 * Makes one blocking HttpURLConnection request per call, configured from the shared ClientBuilder.
 * A 2xx answer's text is returned. Any other status becomes an ApiException, and an I/O failure
 * becomes a NetworkException. The connection is disconnected however the call ends.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/** The API HTTP client built by SwitchTask kind 5: one call per request, JSON in and out. */
public final class ClientImpl {
    public final ClientBuilder builder;

    public ClientImpl(ClientBuilder builder) {
        this.builder = builder;
    }

    /** GET when body is null, else POST of the JSON body; gives the answer's text on a 2xx status. */
    public String call(String url, String body, String deviceId) throws NetworkException, ApiException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout((int) builder.connectTimeout);
            connection.setReadTimeout((int) builder.readTimeout);
            connection.setInstanceFollowRedirects(builder.followRedirects);
            // The socket factory, when set, and the hostname verifier apply only to HTTPS
            // connections.
            if (connection instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) connection;
                if (builder.sslSocketFactory != null) {
                    https.setSSLSocketFactory(builder.sslSocketFactory);
                }
                https.setHostnameVerifier(builder.hostnameVerifier);
            }
            connection.setRequestProperty("Accept", "application/json");
            // The device header is sent only for device-bound calls; ConfigRequest passes null.
            if (deviceId != null) {
                connection.setRequestProperty("X-Device-Id", deviceId);
            }
            // With no body the method stays at its GET default.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Statuses below 400 read the input stream, and higher ones read the error stream. A
            // 3xx status that was not followed is read, then becomes an ApiException.
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = read(stream);
            if (status >= 200 && status < 300) {
                return text;
            }
            String code = null;
            try {
                // The code comes from the JSON "error" field and stays null when that field is
                // missing.
                code = new JSONObject(text).optString("error", null);
            } catch (Exception ignored) {
                // An answer that is not JSON carries no error code.
            }
            // Retry-After is read as an integer and is 0 when absent or non-numeric. Only 429 and
            // 5xx are retryable: 503 is, 404 is not.
            int retryAfter = connection.getHeaderFieldInt("Retry-After", 0);
            throw new ApiException(status, retryAfter, code, status == 429 || status >= 500);
        } catch (IOException e) {
            // ApiException is not an IOException, so it passes through this catch unchanged.
            throw new NetworkException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream stream) throws IOException {
        // The error stream can be null, which gives empty text.
        if (stream == null) {
            return "";
        }
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
