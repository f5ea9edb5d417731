// Stand-in for Google sign-in (accounts.google.com, accounts.youtube.com, oauth2.googleapis.com and the
// OAuth paths of www.googleapis.com); not the real service. Sign-in is not rebuilt: the token endpoint
// issues a token to the client id/secret of the app config and refuses any other client.
package standin;

import static standin.StandInServer.esc;
import static standin.StandInServer.obj;
import static standin.StandInServer.page;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import standin.StandInServer.Req;

final class Accounts {

    static final String SCOPE = "https://www.googleapis.com/auth/youtube";
    private static final String SESSION = "SID=standin-web-session";

    private Accounts() {
    }

    static void handle(Req r) throws Exception {
        String p = r.path;
        if (p.equals("/token") || p.equals("/o/oauth2/token") || p.matches("/oauth2/v\\d/token")) {
            token(r);
        } else if (p.equals("/o/oauth2/auth") || p.equals("/o/oauth2/v2/auth")) {
            authorize(r);
        } else if (p.equals("/revoke") || p.equals("/o/oauth2/revoke")) {
            revoke(r);
        } else if (p.endsWith("/tokeninfo")) {
            tokenInfo(r);
        } else if (p.startsWith("/ServiceLogin") || p.startsWith("/signin")) {
            login(r);
        } else if (p.startsWith("/accounts/SetSID")) {
            r.redirect(r.param("continue", "https://www.youtube.com/"));
        } else {
            r.html(404, page("Not Found", "<p>Not Found</p>"));
        }
    }

    private static boolean rightClient(String id, String secret) {
        JsonObject cfg = StandInServer.appConfig();
        return cfg.get("clientId").getAsString().equals(id) && (secret == null || cfg.get("clientSecret").getAsString().equals(secret));
    }

    /** Token endpoint: form (or JSON) body with grant_type, client_id, client_secret and code or refresh_token. */
    private static void token(Req r) throws Exception {
        if (!"POST".equals(r.method)) {
            r.json(405, obj("error", "invalid_request", "error_description", "Only POST is supported."));
            return;
        }
        Map<String, String> p = r.params;
        JsonObject json = r.jsonBody();
        if (json != null) {
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                p.put(e.getKey(), e.getValue().getAsString());
            }
        }
        String auth = r.header("Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String[] idSecret = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
            p.putIfAbsent("client_id", idSecret[0]);
            p.putIfAbsent("client_secret", idSecret.length > 1 ? idSecret[1] : "");
        }
        String grant = p.get("grant_type");
        if (!rightClient(p.get("client_id"), p.getOrDefault("client_secret", ""))) {
            r.json(401, obj("error", "invalid_client", "error_description", "Unauthorized"));
            return;
        }
        if (grant == null) {
            r.json(400, obj("error", "invalid_request", "error_description", "Missing required parameter: grant_type"));
            return;
        }
        boolean withRefresh;
        switch (grant) {
            case "authorization_code":
                withRefresh = true;
                // Any non-empty code is accepted, with no check that it was issued here or is used
                // only once. Google's token endpoint refuses an unknown or reused code with
                // invalid_grant.
                if (p.getOrDefault("code", "").isEmpty()) {
                    r.json(400, obj("error", "invalid_request", "error_description", "Missing required parameter: code"));
                    return;
                }
                break;
            case "refresh_token":
                withRefresh = false;
                // Any non-empty refresh token is accepted without a lookup. Google refuses one it
                // did not issue, or has revoked, with invalid_grant.
                if (p.getOrDefault("refresh_token", "").isEmpty()) {
                    r.json(400, obj("error", "invalid_request", "error_description", "Missing required parameter: refresh_token"));
                    return;
                }
                break;
            case "client_credentials":
                withRefresh = true;
                break;
            default:
                r.json(400, obj("error", "unsupported_grant_type", "error_description", "Invalid grant_type: " + grant));
                return;
        }
        Catalog c = StandInServer.catalog();
        synchronized (c) {
            // An authorization_code grant gets a refresh token here whatever access_type was
            // requested. Google returns one only for offline access.
            r.json(200, obj("access_token", c.newAccessToken(), "expires_in", c.account.tokenLifetimeSeconds,
                    "refresh_token", withRefresh ? c.newId("1//standin-", 60) : null, "scope", SCOPE, "token_type", "Bearer"));
        }
    }

    /** Consent page stand-in: approves at once and hands a code (or, for response_type=token, a token) back. */
    private static void authorize(Req r) throws Exception {
        if (!rightClient(r.param("client_id"), null)) {
            r.html(401, page("Error 401: invalid_client", "<h1>Error 401: invalid_client</h1><p>The OAuth client was not found.</p>"));
            return;
        }
        Catalog c = StandInServer.catalog();
        String redirect = r.param("redirect_uri", "urn:ietf:wg:oauth:2.0:oob");
        String state = r.param("state") == null ? "" : "&state=" + URLEncoder.encode(r.param("state"), "UTF-8");
        synchronized (c) {
            if ("token".equals(r.param("response_type"))) {
                r.redirect(redirect + "#access_token=" + c.newAccessToken() + "&token_type=Bearer&expires_in="
                        + c.account.tokenLifetimeSeconds + state);
                return;
            }
            String code = c.newId("4/standin-", 50);
            if (redirect.startsWith("urn:")) {
                r.html(200, page("Success code=" + code, "<p>Please copy this code: <input value=\"" + esc(code) + "\"></p>"));
            } else {
                r.redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code + "&scope=" + URLEncoder.encode(SCOPE, "UTF-8") + state);
            }
        }
    }

    private static void revoke(Req r) throws Exception {
        Catalog c = StandInServer.catalog();
        synchronized (c) {
            String token = r.param("token", "");
            // A token with the refresh prefix counts as revoked without any lookup, and it still
            // works at the token endpoint afterwards. Google's revoke ends that token's grant.
            if (c.accessTokens.remove(token) == null && !token.startsWith("1//standin-")) {
                r.json(400, obj("error", "invalid_token", "error_description", "Token expired or revoked"));
                return;
            }
        }
        r.json(200, new JsonObject());
    }

    private static void tokenInfo(Req r) throws Exception {
        Catalog c = StandInServer.catalog();
        synchronized (c) {
            String token = r.param("access_token", "");
            if (!c.tokenValid(token)) {
                r.json(400, obj("error", "invalid_token", "error_description", "Invalid Value"));
                return;
            }
            long left = (c.accessTokens.get(token) - System.currentTimeMillis()) / 1000;
            String client = StandInServer.appConfig().get("clientId").getAsString();
            r.json(200, obj("azp", client, "aud", client, "scope", SCOPE, "exp", String.valueOf(System.currentTimeMillis() / 1000 + left),
                    "expires_in", String.valueOf(left), "access_type", "offline"));
        }
    }

    /**
     * The web sign-in pages of the Google login type: a form whose post starts the session (a cookie) and goes
     * on to SetSID and the continue URL; a browser whose session has started goes on to the continue URL at once.
     */
    private static void login(Req r) throws Exception {
        String next = r.param("continue", "https://www.youtube.com/");
        // The post starts a session whatever identifier and password it carries, since neither is
        // checked. Google's sign-in verifies both.
        if ("POST".equals(r.method)) {
            r.ex.getResponseHeaders().add("Set-Cookie", SESSION + "; Path=/");
            r.redirect("https://accounts.youtube.com/accounts/SetSID?ssdc=1&continue=" + URLEncoder.encode(next, "UTF-8"));
            return;
        }
        if (r.header("Cookie") != null && r.header("Cookie").contains(SESSION)) {
            r.redirect(next);
            return;
        }
        r.html(200, page("Sign in - Google Accounts", "<h1>Sign in</h1><form method=\"post\" action=\"" + esc(r.path) + "\">"
                + "<input type=\"hidden\" name=\"continue\" value=\"" + esc(next) + "\">"
                + "<input type=\"email\" name=\"identifier\"><input type=\"password\" name=\"password\">"
                + "<button type=\"submit\">Next</button></form>"));
    }
}
