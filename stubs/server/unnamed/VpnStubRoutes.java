// VPN paths of the API stand-in. The data's "vpn" section: {"servers": [{id, name, enabled}],
// "routes": [{id, name, protocol, endpoint "host:port", rate}], "stop_code": optional}.
package unnamed;

import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

public final class VpnStubRoutes {
    private VpnStubRoutes() {}

    /** GET /v1/beta/vpn/config gives the section; POST /v1/beta/vpn/admission {route} admits this device's account. */
    public static void register(ApiStubServer server, JSONObject vpn) {
        if (vpn == null) return;
        server.http.createContext("/v1/beta/vpn/config", ex -> ApiStubServer.send(ex, 200, vpn));
        server.http.createContext("/v1/beta/vpn/admission", ex -> {
            JSONObject in = ApiStubServer.body(ex), account = server.accountFor(ex);
            String error = !account.optBoolean("registered") ? "account_sign_in_required"
                    : account.optLong("remaining_bytes") <= 0 ? "balance_empty"
                    : !known(vpn.optJSONArray("routes"), in.optString("route")) ? "route_not_found" : null;
            int status = error == null ? 200 : error.equals("balance_empty") ? 402 : error.equals("route_not_found") ? 404 : 401;
            ApiStubServer.send(ex, status, new JSONObject(error == null
                    ? Map.of("token", UUID.randomUUID().toString()) : Map.of("error", error)));
        });
    }

    private static boolean known(JSONArray routes, String id) {
        for (int i = 0; routes != null && i < routes.length(); i++) {
            if (routes.optJSONObject(i).optString("id").equals(id)) return true;
        }
        return false;
    }
}
