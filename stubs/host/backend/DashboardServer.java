/*
 * Part of the backend stand-in: the CustoDash dashboard server. Accounts, dashboards, widgets and
 * their rows come from custodash-data.json (beside this file, or -Dbackend.custodash.data=<file>);
 * tokens from "auth" expire after a set time. Answers {"status": "ok"|"error", ...}.
 */
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class DashboardServer {

    private final JSONObject mData;
    private final Map<String, String> mTokenLogin = new HashMap<>();
    private final Map<String, Long> mTokenIssued = new HashMap<>();
    private long mTokenLifetime = Long.getLong("backend.custodash.token.ms", 3600000L);

    DashboardServer() throws IOException {
        String file = System.getProperty("backend.custodash.data");
        try (InputStream in = file != null ? new FileInputStream(file)
                : DashboardServer.class.getResourceAsStream("custodash-data.json")) {
            mData = new JSONObject(BackendServer.read(in));
        } catch (Exception e) {
            throw new IOException("custodash-data.json: " + e, e);
        }
    }

    synchronized void setTokenLifetime(long ms) {
        mTokenLifetime = ms;
    }

    synchronized Reply handle(Request r) throws Exception {
        if (r.exchange.getRequestHeaders().getFirst("Authorization") == null) return error(401, "Authorization required");
        if (r.method.equals("POST") && r.path.equals("auth")) return auth(r.param("login"), r.param("password"));
        if (!r.method.equals("GET")) return error(405, "Unknown method " + r.method + " " + r.path);

        // Token problems come back as status "error" in a 200 answer, as the app reads them.
        String login = mTokenLogin.get(r.param("token"));
        if (login == null) return new Reply(200, new JSONObject().put("status", "error").put("message", "bad token"));
        if (System.currentTimeMillis() - mTokenIssued.get(r.param("token")) > mTokenLifetime)
            return new Reply(200, new JSONObject().put("status", "error").put("message", "The time token is over, login again"));

        switch (r.path) {
            case "dashboards": {
                JSONArray out = new JSONArray();
                JSONArray all = mData.getJSONArray("dashboards");
                for (int i = 0; i < all.length(); i++)
                    if (owns(login, all.getJSONObject(i))) out.put(idName(all.getJSONObject(i)));
                return ok("data", out);
            }
            case "widgets": {
                JSONObject dash = find("dashboards", r.param("dashboard"));
                if (dash == null || !owns(login, dash)) return error(404, "Dashboard not found");
                JSONArray out = new JSONArray();
                JSONArray ids = dash.getJSONArray("widgets");
                for (int i = 0; i < ids.length(); i++) out.put(idName(find("widgets", ids.getString(i))));
                return ok("data", out);
            }
            case "data": {
                JSONObject w = find("widgets", r.param("widget"));
                if (w == null || !visible(login, w.getString("id"))) return error(404, "Widget not found");
                JSONObject meta = new JSONObject().put("describes", w.getString("describes"));
                if (w.has("columns")) meta.put("columns", w.getJSONArray("columns"));
                return ok("result", new JSONObject().put("meta", meta).put("data", w.get("data")));
            }
        }
        return error(404, "Unknown method " + r.path);
    }

    private Reply auth(String login, String password) throws Exception {
        if (login.isEmpty() || password.isEmpty()) return error(400, "Login and password are required");
        JSONArray accounts = mData.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject a = accounts.getJSONObject(i);
            if (a.getString("login").equals(login) && a.getString("password").equals(password)) {
                String token = UUID.randomUUID().toString().replace("-", "");
                mTokenLogin.put(token, login);
                mTokenIssued.put(token, System.currentTimeMillis());
                return ok("token", token);
            }
        }
        return error(401, "Wrong login or password");
    }

    private static boolean owns(String login, JSONObject dash) throws Exception {
        return dash.getString("owner").equals(login);
    }

    private boolean visible(String login, String widgetId) throws Exception {
        JSONArray all = mData.getJSONArray("dashboards");
        for (int i = 0; i < all.length(); i++) {
            JSONObject d = all.getJSONObject(i);
            JSONArray ids = d.getJSONArray("widgets");
            for (int j = 0; j < ids.length(); j++) if (owns(login, d) && ids.getString(j).equals(widgetId)) return true;
        }
        return false;
    }

    private JSONObject find(String list, String id) throws Exception {
        JSONArray all = mData.getJSONArray(list);
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        return null;
    }

    private static JSONObject idName(JSONObject o) throws Exception {
        return new JSONObject().put("id", o.getString("id")).put("name", o.getString("name"));
    }

    private static Reply ok(String key, Object value) throws Exception {
        return new Reply(200, new JSONObject().put("status", "ok").put(key, value));
    }

    private static Reply error(int code, String message) throws Exception {
        return new Reply(code, new JSONObject().put("status", "error").put("message", message));
    }
}
