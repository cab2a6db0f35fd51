/*
 * Drives the social server over plain HTTP from a test. register posts a form, opens the
 * confirmation link the server returns, then logs in and keeps the login result's id, nickname,
 * email and api key. call adds that key to any path. send speaks Faye's long-polling protocol
 * directly: a handshake, a publish and a disconnect, each as a one-message JSON array. Every
 * request goes through request, which posts a body when one is given and reads the whole reply as
 * UTF-8.
 */
package com.drarator.smartdrivingapp;

import com.drarator.smartdrivingapp.datamanagers.UserStore;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test side of the social server: accounts made through its register/confirm/login calls, calls
 * made as a user, and chat messages published over Faye as another person's app would.
 */
public final class SocialAccount {

    /**
     * Shared by all accounts made in this JVM; together with the nanoTime suffix it keeps
     * nicknames apart within a run and between runs against the same server.
     */
    private static final AtomicInteger sCount = new AtomicInteger();

    public final String id, nickname, email, apiKey;

    private SocialAccount(JSONObject login) {
        id = login.optString("id");
        nickname = login.optString("nickname");
        email = login.optString("email");
        apiKey = login.optString("api_key");
    }

    /** A new account whose nickname starts with the given name. */
    public static SocialAccount register(String name) throws Exception {
        // For name "driver", the third call in a run gives a nickname such as driver3x48213, and
        // the email starts with that nickname lower-cased.
        String nick = name + sCount.incrementAndGet() + "x" + System.nanoTime() % 100000;
        String email = nick.toLowerCase() + "@example.com";
        String form = "nickname=" + nick + "&email=" + URLEncoder.encode(email, "UTF-8")
                + "&password=pw&passwordRepeat=pw";
        // Registration's result is a confirmation link, which is opened before logging in.
        String confirmUrl = http(api("account/prof/register"), form).getString("result");
        http(confirmUrl, null);
        return new SocialAccount(http(api("account/prof/login/?email=" + URLEncoder.encode(email, "UTF-8")
                + "&password=pw"), null).getJSONObject("result"));
    }

    /** Makes this the app's signed-in user. */
    public SocialAccount signIn() {
        UserStore.getInstance().setUser(id, email, nickname, apiKey);
        return this;
    }

    /** A GET of the social server as this user. */
    public JSONObject call(String path) throws Exception {
        // Joins api_key with ? or & depending on whether path already has a query: "trips" becomes
        // trips?api_key=..., and "trips?page=2" becomes trips?page=2&api_key=....
        return http(api(path + (path.contains("?") ? "&" : "?") + "api_key=" + apiKey), null);
    }

    /** Publishes a chat message to {@code to} on their conversation channel, fields as ChatFragment puts them. */
    public void send(SocialAccount to, String text) throws Exception {
        String faye = TestHost.backend().fayeUrl();
        String clientId = httpArray(faye, new JSONObject().put("channel", "/meta/handshake").put("version", "1.0")
                .put("supportedConnectionTypes", new JSONArray().put("long-polling"))).getJSONObject(0).getString("clientId");
        // The channel puts the numerically smaller id first, so users 42 and 7 both use /chat/7_42
        // whichever one sends.
        long a = Long.parseLong(id), b = Long.parseLong(to.id);
        JSONObject msg = new JSONObject().put("send_user_id", id).put("sender_nickname", nickname)
                .put("receiver_user_id", to.id).put("receiver_nickname", to.nickname).put("message", text)
                .put("files", new JSONArray()).put("created", System.currentTimeMillis()).put("is_mail", true);
        httpArray(faye, new JSONObject().put("channel", "/chat/" + Math.min(a, b) + "_" + Math.max(a, b))
                .put("clientId", clientId).put("data", msg));
        // Ends the client session that the handshake opened.
        httpArray(faye, new JSONObject().put("channel", "/meta/disconnect").put("clientId", clientId));
    }

    private static String api(String path) {
        return TestHost.backend().apiUrl() + path;
    }

    private static JSONArray httpArray(String url, JSONObject message) throws Exception {
        // Faye messages travel as a JSON array holding one message, and the reply is parsed as an
        // array.
        return new JSONArray(request(url, new JSONArray().put(message).toString(), "application/json"));
    }

    private static JSONObject http(String url, String form) throws Exception {
        return new JSONObject(request(url, form, "application/x-www-form-urlencoded"));
    }

    private static String request(String url, String body, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // A null body makes a GET; enabling output makes HttpURLConnection send a POST
            // instead.
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // getInputStream throws on an HTTP error status, so a failed server call fails the
            // test.
            try (InputStream in = c.getInputStream()) {
                in.transferTo(bytes);
            }
            return bytes.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }
}
