/*
 * Part of the backend stand-in: the Faye push server, Bayeux publish/subscribe over HTTP
 * long-polling (each POST carries a JSON array of messages). A chat message published to
 * "/chat/<a>_<b>" is stored by the social server and delivered to that channel's subscribers and
 * to "/user/<receiver_user_id>".
 */
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class FayeServer {

    /** How long a /meta/connect is held open when nothing arrives. */
    private static final long POLL_MS = Long.getLong("backend.faye.poll.ms", 20000);

    static final class Client {
        final Set<String> channels = ConcurrentHashMap.newKeySet();
        final Deque<JSONObject> queue = new ArrayDeque<>();
        boolean gone;
    }

    private final SocialServer mSocial;
    private final Map<String, Client> mClients = new ConcurrentHashMap<>();

    FayeServer(SocialServer social) {
        mSocial = social;
    }

    Reply handle(Request r) throws Exception {
        // Only POST is answered here; Faye also takes GET requests for callback-polling, which
        // this stub refuses with 405.
        if (!r.method.equals("POST")) return new Reply(405, "[]");
        String body = r.body.trim();
        JSONArray in = body.startsWith("[") ? new JSONArray(body) : new JSONArray().put(new JSONObject(body));
        JSONArray out = new JSONArray();
        JSONObject connect = null;
        for (int i = 0; i < in.length(); i++) {
            JSONObject m = in.getJSONObject(i);
            if (m.optString("channel").equals("/meta/connect")) connect = m;
            else out.put(handle(m));
        }
        if (connect != null) for (JSONObject m : connect(connect)) out.put(m);
        return new Reply(200, out);
    }

    private JSONObject handle(JSONObject m) throws Exception {
        String channel = m.optString("channel");
        JSONObject reply = new JSONObject().put("channel", channel);
        if (m.has("id")) reply.put("id", m.get("id"));
        if (channel.equals("/meta/handshake")) {
            String id = UUID.randomUUID().toString();
            mClients.put(id, new Client());
            // Only long-polling is offered, while Faye also lists transports such as websocket and
            // callback-polling. The version and connection types the client asks for are not
            // checked.
            return reply.put("successful", true).put("version", "1.0").put("clientId", id)
                    .put("supportedConnectionTypes", new JSONArray().put("long-polling"));
        }
        Client c = mClients.get(m.optString("clientId"));
        reply.put("clientId", m.optString("clientId"));
        if (channel.equals("/meta/disconnect")) {
            if (c != null) drop(m.optString("clientId"), c);
            return reply.put("successful", c != null);
        }
        if (channel.equals("/meta/subscribe") || channel.equals("/meta/unsubscribe")) {
            String sub = m.optString("subscription");
            reply.put("subscription", sub);
            if (c == null) return reply.put("successful", false).put("error", "401::Unknown client");
            if (!sub.startsWith("/") || sub.startsWith("/meta/"))
                return reply.put("successful", false).put("error", "405:" + sub + ":Invalid channel");
            if (channel.equals("/meta/subscribe")) c.channels.add(sub);
            else c.channels.remove(sub);
            return reply.put("successful", true);
        }
        if (c == null) return reply.put("successful", false).put("error", "401::Unknown client");
        if (channel.startsWith("/meta/") || !channel.startsWith("/") || !m.has("data"))
            return reply.put("successful", false).put("error", "405:" + channel + ":Invalid message");
        publish(channel, m.getJSONObject("data"));
        return reply.put("successful", true);
    }

    private void publish(String channel, JSONObject data) throws Exception {
        Set<String> targets = new HashSet<>();
        targets.add(channel);
        if (channel.startsWith("/chat/") && data.optBoolean("is_mail")) {
            JSONObject stored = mSocial.storeChatMessage(data);
            if (stored == null) return;
            data = stored;
            long a = stored.getLong("send_user_id"), b = stored.getLong("receiver_user_id");
            targets.add("/chat/" + Math.min(a, b) + "_" + Math.max(a, b));
            targets.add("/user/" + b);
        }
        for (Client c : mClients.values()) {
            for (String t : targets) {
                if (c.channels.contains(t)) {
                    synchronized (c) {
                        c.queue.add(new JSONObject().put("channel", t).put("data", data));
                        c.notifyAll();
                    }
                }
            }
        }
    }

    private List<JSONObject> connect(JSONObject m) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONObject reply = new JSONObject().put("channel", "/meta/connect").put("clientId", m.optString("clientId"));
        Client c = mClients.get(m.optString("clientId"));
        if (c == null) {
            out.add(reply.put("successful", false).put("error", "401::Unknown client")
                    .put("advice", new JSONObject().put("reconnect", "handshake")));
            return out;
        }
        synchronized (c) {
            long end = System.currentTimeMillis() + POLL_MS;
            while (c.queue.isEmpty() && !c.gone && System.currentTimeMillis() < end) c.wait(Math.max(1, end - System.currentTimeMillis()));
            out.add(reply.put("successful", !c.gone).put("advice", new JSONObject().put("reconnect", c.gone ? "none" : "retry").put("interval", 0)));
            out.addAll(c.queue);
            c.queue.clear();
        }
        return out;
    }

    /**
     * Clients are removed only by /meta/disconnect or close(); Faye also drops clients that stop
     * polling after its timeout.
     */
    private void drop(String id, Client c) {
        mClients.remove(id);
        synchronized (c) {
            c.gone = true;
            c.notifyAll();
        }
    }

    void close() {
        for (Map.Entry<String, Client> e : mClients.entrySet()) drop(e.getKey(), e.getValue());
    }
}
