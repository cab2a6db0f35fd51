/*
 * Stand-in for the app's four servers (social/account, trip, CustoDash dashboard, Faye push),
 * which can't be had here: one small JDK program (com.sun.net.httpserver + org.json) with
 * in-memory state, each server on its own free loopback port. Tests start it through TestHost;
 * main() runs it alone and prints the settings that point the app at it.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend");
        t.setDaemon(true);
        return t;
    });
    private HttpServer mApi, mTrip, mCustodash, mFaye;
    private SocialServer mSocial;
    private DashboardServer mDashboard;
    private FayeServer mFayeServer;

    public static BackendServer start() throws IOException {
        BackendServer b = new BackendServer();
        b.mApi = b.listen();
        b.mSocial = new SocialServer(b.apiUrl());
        b.mApi.createContext("/api/", ex -> b.handle(ex, b.mSocial::handle));
        b.mTrip = b.listen();
        TripServer trips = new TripServer();
        b.mTrip.createContext("/api/", ex -> b.handle(ex, trips::handle));
        b.mCustodash = b.listen();
        b.mDashboard = new DashboardServer();
        b.mCustodash.createContext("/api/", ex -> b.handle(ex, b.mDashboard::handle));
        b.mFaye = b.listen();
        b.mFayeServer = new FayeServer(b.mSocial);
        b.mFaye.createContext("/faye", ex -> b.handle(ex, b.mFayeServer::handle));
        for (HttpServer s : new HttpServer[]{b.mApi, b.mTrip, b.mCustodash, b.mFaye}) s.start();
        return b;
    }

    private HttpServer listen() throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        s.setExecutor(mExecutor);
        return s;
    }

    private static String base(HttpServer s, String path) {
        return "http://127.0.0.1:" + s.getAddress().getPort() + path;
    }

    public String apiUrl() { return base(mApi, "/api/"); }

    public String tripUrl() { return base(mTrip, "/api/"); }

    public String custodashUrl() { return base(mCustodash, "/api/"); }

    public String fayeUrl() { return base(mFaye, "/faye"); }

    /** How long a dashboard token lives, in milliseconds (also: -Dbackend.custodash.token.ms). */
    public void setCustodashTokenLifetime(long ms) { mDashboard.setTokenLifetime(ms); }

    public void applySettings() {
        System.setProperty("smartdriving.api.url", apiUrl());
        System.setProperty("smartdriving.trip.url", tripUrl());
        System.setProperty("smartdriving.custodash.url", custodashUrl());
        System.setProperty("smartdriving.faye.url", fayeUrl());
    }

    public void stop() {
        mFayeServer.close();
        for (HttpServer s : new HttpServer[]{mApi, mTrip, mCustodash, mFaye}) s.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        BackendServer b = start();
        System.out.println("-Dsmartdriving.api.url=" + b.apiUrl());
        System.out.println("-Dsmartdriving.trip.url=" + b.tripUrl());
        System.out.println("-Dsmartdriving.custodash.url=" + b.custodashUrl());
        System.out.println("-Dsmartdriving.faye.url=" + b.fayeUrl());
        Thread.currentThread().join();
    }

    // ---- plumbing shared by the servers ----

    interface Route {
        Reply handle(Request r) throws Exception;
    }

    /** One request: method, path below the context, query + form parameters, raw body. */
    static final class Request {
        final String method, path, body;
        final Map<String, String> params = new LinkedHashMap<>();
        final HttpExchange exchange;

        Request(HttpExchange ex, String path) throws IOException {
            exchange = ex;
            method = ex.getRequestMethod();
            this.path = path;
            body = read(ex.getRequestBody());
            parse(ex.getRequestURI().getRawQuery());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parse(body);
        }

        private void parse(String s) throws IOException {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                params.put(URLDecoder.decode(k, "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v.trim();
        }

    }

    static final class Reply {
        final int code;
        final String body;

        Reply(int code, Object json) {
            this.code = code;
            this.body = String.valueOf(json);
        }
    }

    private void handle(HttpExchange ex, Route h) throws IOException {
        Reply reply;
        try {
            String ctx = ex.getHttpContext().getPath();
            String path = ex.getRequestURI().getPath().substring(ctx.length());
            reply = h.handle(new Request(ex, path));
        } catch (JSONException e) {
            reply = new Reply(400, "{\"status\":false,\"message\":\"Bad JSON: " + e.getMessage().replace("\"", "'") + "\"}");
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "{\"status\":false,\"message\":\"" + e + "\"}");
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
