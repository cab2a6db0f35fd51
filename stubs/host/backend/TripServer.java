/*
 * Part of the backend stand-in: the SDA trip server (account copies, trips with their sensor and
 * location rows), answering {"status": 1, "data": ...} and bare arrays for the trip lists.
 */
package backend;

import backend.BackendServer.Reply;
import backend.BackendServer.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps accounts and trips in in-memory maps, numbering trips from 1 in creation order. handle
 * routes each request to one helper by its method and a regex that must match the whole path.
 * Helpers answer 200 with status 1 and the data, or an error code with status 0 and a message; a
 * trip id that is not known gives 404. Both user trip lists answer a bare array holding each
 * trip's id and whichever TRIP_KEYS it has. lastTrips sorts by newest startDate, breaks ties by
 * the higher id, and cuts to limit (10 by default); trips keeps creation order.
 */
class TripServer {

    /** The keys of a trip that the trip lists answer with (those SynchronizeTripService reads). */
    private static final String[] TRIP_KEYS = {"vinCode", "startDate", "endDate", "distance", "maxSpeed", "maxRpm",
            "engineRuntime", "startLatitude", "startLongitude", "endLatitude", "endLongitude"};

    static final class Trip {
        int id;
        JSONObject fields;
        boolean synced;
        final JSONArray data = new JSONArray(), coords = new JSONArray();
    }

    private final Map<String, JSONObject> mUsers = new LinkedHashMap<>();
    private final Map<Integer, Trip> mTrips = new LinkedHashMap<>();
    private int mNextTrip = 1;

    synchronized Reply handle(Request r) throws Exception {
        String m = r.method, p = r.path;
        Matcher x;
        if (m.equals("POST") && p.equals("fl_user")) return addUser(new JSONObject(r.body));
        if (m.equals("POST") && p.equals("trip")) return addTrip(new JSONObject(r.body));
        if (m.equals("PUT") && (x = match("trip/(\\d+)", p)) != null) return endTrip(trip(x), new JSONObject(r.body));
        if (m.equals("POST") && (x = match("trips/(\\d+)/data", p)) != null) return append(trip(x), true, r.body);
        if (m.equals("POST") && (x = match("trips/(\\d+)/coords", p)) != null) return append(trip(x), false, r.body);
        if (m.equals("GET") && (x = match("trip/(\\d+)/data", p)) != null) return rows(trip(x), true);
        if (m.equals("GET") && (x = match("trips/(\\d+)/coords", p)) != null) return rows(trip(x), false);
        if (m.equals("GET") && (x = match("users/([^/]+)/lastTrips", p)) != null)
            return list(x.group(1), r.param("limit").isEmpty() ? 10 : Integer.parseInt(r.param("limit")), true);
        if (m.equals("GET") && (x = match("users/([^/]+)/trips", p)) != null) return list(x.group(1), Integer.MAX_VALUE, false);
        return error(404, "Unknown method " + m + " " + p);
    }

    private Reply addUser(JSONObject u) throws Exception {
        String id = u.optString("id");
        if (id.isEmpty() || u.optString("email").isEmpty()) return error(400, "id and email are required");
        if (mUsers.containsKey(id)) return error(409, "User " + id + " already exists");
        mUsers.put(id, u);
        return ok(new JSONObject().put("id", id));
    }

    private Reply addTrip(JSONObject fields) throws Exception {
        if (fields.optString("su_id").isEmpty() || !fields.has("startDate")) return error(400, "su_id and startDate are required");
        Trip t = new Trip();
        t.id = mNextTrip++;
        t.fields = fields;
        mTrips.put(t.id, t);
        return ok(new JSONObject().put("id", t.id).put("startDate", fields.get("startDate")));
    }

    private Reply endTrip(Trip t, JSONObject body) throws Exception {
        if (t == null) return error(404, "Trip not found");
        if (body.has("vinCode")) t.fields.put("vinCode", body.get("vinCode"));
        t.synced = body.optBoolean("synchronized");
        return ok(new JSONObject().put("id", t.id).put("synchronized", t.synced));
    }

    private Reply append(Trip t, boolean data, String body) throws Exception {
        if (t == null) return error(404, "Trip not found");
        JSONArray to = data ? t.data : t.coords;
        JSONArray rows = new JSONArray(body);
        for (int i = 0; i < rows.length(); i++) to.put(rows.getJSONObject(i));
        return ok(new JSONObject().put("id", t.id).put("count", to.length()));
    }

    private Reply rows(Trip t, boolean data) throws Exception {
        if (t == null) return error(404, "Trip not found");
        return ok(data ? t.data : t.coords);
    }

    private Reply list(String userId, int limit, boolean newestFirst) throws Exception {
        List<Trip> trips = new ArrayList<>();
        for (Trip t : mTrips.values()) if (t.fields.optString("su_id").equals(userId)) trips.add(t);
        if (newestFirst) trips.sort((a, b) -> a.fields.optLong("startDate") != b.fields.optLong("startDate")
                ? Long.compare(b.fields.optLong("startDate"), a.fields.optLong("startDate")) : b.id - a.id);
        JSONArray out = new JSONArray();
        for (Trip t : trips.subList(0, Math.min(limit, trips.size()))) {
            JSONObject o = new JSONObject().put("id", t.id);
            for (String k : TRIP_KEYS) if (t.fields.has(k)) o.put(k, t.fields.get(k));
            out.put(o);
        }
        return new Reply(200, out);
    }

    private Trip trip(Matcher x) {
        return mTrips.get(Integer.valueOf(x.group(1)));
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Reply ok(Object data) throws Exception {
        return new Reply(200, new JSONObject().put("status", 1).put("data", data));
    }

    private static Reply error(int code, String message) throws Exception {
        return new Reply(code, new JSONObject().put("status", 0).put("message", message));
    }
}
