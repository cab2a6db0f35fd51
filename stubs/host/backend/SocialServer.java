/*
 * Part of the backend stand-in: the social/account server (accounts, api keys, friends, messages),
 * answering {"status": bool, "result": ...} with the fields the app's screens read.
 */
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class SocialServer {

    static final class User {
        int id;
        String nickname, email, password, apiKey, facebookId, firstname, lastname, gender;
        Integer age;
        long created = System.currentTimeMillis() / 1000;
        final Set<Integer> friends = new LinkedHashSet<>();
    }

    static final class Msg {
        int id, from, to;
        String text;
        long created;
        boolean read;
    }

    private final String mBaseUrl;
    private final Map<Integer, User> mUsers = new LinkedHashMap<>();
    private final Map<String, User> mPending = new HashMap<>();   // confirmation token -> new account
    private final List<Msg> mMessages = new ArrayList<>();
    private int mNextUser = 1, mNextMsg = 1;

    SocialServer(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    synchronized Reply handle(Request r) throws Exception {
        String p = r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        String t;
        if (p.equals("account/prof/register")) return register(r);
        if ((t = tail(p, "account/prof/confirm/")) != null) return confirm(t);
        if (p.equals("account/prof/login")) return login(r);
        if (p.equals("account/prof/facebookAuth")) return facebookAuth(r);

        User me = null;
        for (User u : mUsers.values()) if (u.apiKey.equals(r.param("api_key"))) me = u;
        if (me == null) return fail("Unknown api_key");

        if ((t = tail(p, "account/prof/getProfileInfo/")) != null) return profile(user(t));
        if (p.equals("user/getUsersBySearch")) return search(me, r.param("search"));
        if ((t = tail(p, "account/friend/addFriend/")) != null) return addFriend(me, user(t));
        if ((t = tail(p, "account/friend/deleteFriend/")) != null) return deleteFriend(me, user(t));
        if (p.equals("account/friend/getFriendList")) return friends(me);
        if (p.equals("account/message/getInboxMessages")) return inbox(me);
        if ((t = tail(p, "account/message/getMessagesByUser/")) != null) return conversation(me, user(t));
        if ((t = tail(p, "account/message/setReadMessages/")) != null) return setRead(me, user(t));
        if ((t = tail(p, "account/message/deleteHistory/")) != null) return deleteHistory(me, user(t));
        return new Reply(404, new JSONObject().put("status", false).put("result", "Unknown method " + p));
    }

    // ---- accounts ----

    private Reply register(Request r) throws Exception {
        String nickname = r.param("nickname"), email = r.param("email");
        JSONArray errors = new JSONArray();
        if (nickname.isEmpty() || email.isEmpty() || r.param("password").isEmpty())
            errors.put("Nickname, email and password are required");
        for (User u : taken()) {
            if (u.nickname.equalsIgnoreCase(nickname)) errors.put("Nickname " + nickname + " is already taken");
            if (u.email != null && u.email.equalsIgnoreCase(email)) errors.put("Email " + email + " is already registered");
        }
        if (!r.param("password").equals(r.param("passwordRepeat"))) errors.put("Passwords do not match");
        if (errors.length() > 0) return new Reply(200, new JSONObject().put("status", false).put("result", errors));

        User u = new User();
        u.nickname = nickname;
        u.email = email;
        u.password = r.param("password");
        String token = UUID.randomUUID().toString().replace("-", "");
        mPending.put(token, u);
        return ok(mBaseUrl + "account/prof/confirm/" + token);
    }

    private List<User> taken() {
        List<User> all = new ArrayList<>(mUsers.values());
        all.addAll(mPending.values());
        return all;
    }

    private Reply confirm(String token) throws Exception {
        User u = mPending.remove(token);
        if (u == null) return fail("Unknown or already used registration link");
        add(u);
        return ok(new JSONObject().put("id", u.id).put("api_key", u.apiKey));
    }

    private void add(User u) {
        u.id = mNextUser++;
        u.apiKey = UUID.randomUUID().toString().replace("-", "");
        mUsers.put(u.id, u);
    }

    private Reply login(Request r) throws Exception {
        for (User u : mUsers.values())
            if (u.email != null && u.email.equalsIgnoreCase(r.param("email"))
                    && u.password != null && u.password.equals(r.param("password")))
                return ok(account(u));
        return fail("Wrong email or password");
    }

    private static JSONObject account(User u) throws Exception {
        return new JSONObject().put("id", u.id).put("nickname", u.nickname)
                .put("email", u.email == null ? "" : u.email).put("api_key", u.apiKey);
    }

    private Reply facebookAuth(Request r) throws Exception {
        if (!r.param("key").equalsIgnoreCase(md5(facebookAppId()))) return fail("Wrong application key");
        if (r.param("id").isEmpty()) return fail("No Facebook id");
        User found = null;
        for (User u : mUsers.values()) if (r.param("id").equals(u.facebookId)) found = u;
        if (found == null) {
            found = new User();
            found.facebookId = r.param("id");
            add(found);
        }
        found.nickname = r.param("nickname");
        found.email = r.param("email");
        found.firstname = r.param("firstname");
        found.lastname = r.param("lastname");
        found.gender = r.param("gender");
        found.age = r.param("age").isEmpty() ? null : Integer.valueOf(r.param("age"));
        return ok(account(found));
    }

    /** The app's facebook_app_id: -Dbackend.facebook.app_id, else the app's string resource. */
    private static String facebookAppId() throws Exception {
        String id = System.getProperty("backend.facebook.app_id");
        if (id != null) return id;
        Pattern p = Pattern.compile("<string\\s+name=\"facebook_app_id\"[^>]*>([^<]*)</string>");
        File[] dirs = new File("src/main/res").listFiles((d, n) -> n.startsWith("values"));
        if (dirs != null) for (File dir : dirs) {
            File[] files = dir.listFiles((d, n) -> n.endsWith(".xml"));
            if (files != null) for (File f : files) {
                Matcher m = p.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
                if (m.find()) return m.group(1).trim();
            }
        }
        throw new IllegalStateException("facebook_app_id not found: set -Dbackend.facebook.app_id");
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    private Reply profile(User u) throws Exception {
        if (u == null) return fail("User not found");
        return ok(new JSONObject()
                .put("created", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(u.created * 1000)))
                .put("nickname", u.nickname)
                .put("user_age", u.age == null ? JSONObject.NULL : u.age)
                .put("country", JSONObject.NULL).put("region", JSONObject.NULL).put("city", JSONObject.NULL)
                .put("img_avatar", ""));
    }

    private Reply search(User me, String text) throws Exception {
        JSONArray result = new JSONArray();
        for (User u : mUsers.values())
            if (u != me && !text.isEmpty() && u.nickname.toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT)))
                result.put(new JSONObject().put("id", u.id).put("nickname", u.nickname).put("img_avatar", ""));
        return ok(result);
    }

    // ---- friends ----

    private Reply addFriend(User me, User u) throws Exception {
        if (u == null) return fail("User not found");
        if (!me.friends.add(u.id)) return fail(u.nickname + " is already your friend");
        return ok(u.nickname + " is added to your friends");
    }

    private Reply deleteFriend(User me, User u) throws Exception {
        if (u == null || !me.friends.remove(u.id)) return fail("This user is not your friend");
        return ok(u.nickname + " is deleted from your friends");
    }

    private Reply friends(User me) throws Exception {
        JSONArray result = new JSONArray();
        for (int id : me.friends) {
            User u = mUsers.get(id);
            result.put(new JSONObject().put("friend_id", u.id).put("friend_nickname", u.nickname).put("friend_avatar", ""));
        }
        return ok(result);
    }

    // ---- messages ----

    /** Stores a chat message published over Faye; null when the users are unknown. */
    synchronized JSONObject storeChatMessage(JSONObject data) throws Exception {
        User from = user(data.optString("send_user_id")), to = user(data.optString("receiver_user_id"));
        if (from == null || to == null) return null;
        Msg m = new Msg();
        m.id = mNextMsg++;
        m.from = from.id;
        m.to = to.id;
        m.text = data.optString("message");
        m.created = System.currentTimeMillis() / 1000;
        mMessages.add(m);
        return json(m);
    }

    private JSONObject json(Msg m) throws Exception {
        User from = mUsers.get(m.from), to = mUsers.get(m.to);
        return new JSONObject().put("id", m.id).put("created", m.created)
                .put("send_user_id", m.from).put("sender_nickname", from.nickname)
                .put("receiver_user_id", m.to).put("receiver_nickname", to.nickname)
                .put("message", m.text).put("status", m.read ? "1" : "0")
                .put("sender_img_avatar", "").put("receiver_img_avatar", "").put("img_avatar", "");
    }

    private static boolean between(Msg m, int a, int b) {
        return (m.from == a && m.to == b) || (m.from == b && m.to == a);
    }

    private Reply inbox(User me) throws Exception {
        Map<Integer, Msg> newest = new HashMap<>();
        for (Msg m : mMessages)
            if (m.from == me.id || m.to == me.id) newest.put(m.from == me.id ? m.to : m.from, m);
        List<Msg> list = new ArrayList<>(newest.values());
        list.sort((a, b) -> b.id - a.id);
        JSONArray result = new JSONArray();
        for (Msg m : list) result.put(json(m));
        return ok(result);
    }

    private Reply conversation(User me, User u) throws Exception {
        if (u == null) return fail("User not found");
        JSONArray result = new JSONArray();
        for (Msg m : mMessages) if (between(m, me.id, u.id)) result.put(json(m));
        return ok(result);
    }

    private Reply setRead(User me, User u) throws Exception {
        if (u == null) return fail("User not found");
        int n = 0;
        for (Msg m : mMessages) if (m.from == u.id && m.to == me.id && !m.read) { m.read = true; n++; }
        return ok(n + " messages marked read");
    }

    private Reply deleteHistory(User me, User u) throws Exception {
        if (u == null) return fail("User not found");
        for (Iterator<Msg> it = mMessages.iterator(); it.hasNext(); ) if (between(it.next(), me.id, u.id)) it.remove();
        return ok("History with " + u.nickname + " is deleted");
    }

    // ---- helpers ----

    private User user(String id) {
        try {
            return mUsers.get(Integer.valueOf(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String tail(String path, String prefix) {
        return path.startsWith(prefix) ? path.substring(prefix.length()) : null;
    }

    private static Reply ok(Object result) throws Exception {
        return new Reply(200, new JSONObject().put("status", true).put("result", result));
    }

    private static Reply fail(String message) throws Exception {
        return new Reply(200, new JSONObject().put("status", false).put("result", message));
    }
}
