package app.lannolin.phonelet;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** All local state lives in shared prefs: the paired Mac and our own toggles. */
final class Store {
    static final long STALE_MS = 150000;  // a heartbeat older than this no longer counts as connected

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("phonelet", Context.MODE_PRIVATE);
    }

    static JSONObject mac(Context c) {
        String s = prefs(c).getString("mac", null);
        if (s == null) return null;
        // Unparsable stored JSON is treated the same as no pairing.
        try { return new JSONObject(s); } catch (Exception e) { return null; }
    }

    static void saveMac(Context c, JSONObject m) {
        prefs(c).edit().putString("mac", m.toString()).apply();
    }

    /** The Mac's last heartbeat. It is stamped with our own clock here, when it lands, so
     *  freshness is judged against the local time of arrival. */
    static void saveState(Context c, JSONObject s) {
        JSONObject m = mac(c);
        // With no paired Mac, the heartbeat is dropped rather than stored.
        if (m == null || s == null) return;
        try {
            m.put("state", s);
            m.put("time", System.currentTimeMillis());
            saveMac(c, m);
        } catch (Exception ignored) {}
    }

    static JSONObject state(Context c) {
        JSONObject m = mac(c);
        JSONObject s = m == null ? null : m.optJSONObject("state");
        // Callers never get null; an empty object reads as not connected.
        if (s == null) return new JSONObject();
        // A stale heartbeat could otherwise read connected forever. Stop believing it once it's
        // older than STALE_MS. Only the connected flag is changed; the rest stays as received.
        if (s.optBoolean("connected")) {
            // A missing time reads as 0, so such a state always counts as stale. Exactly STALE_MS
            // old still counts as connected.
            if (System.currentTimeMillis() - m.optLong("time") > STALE_MS) {
                // The flag is flipped only on the copy parsed for this call, so prefs keep the
                // stored value and the next fresh heartbeat reads connected again.
                try { s.put("connected", false); } catch (Exception ignored) {}
            }
        }
        return s;
    }

    // --- toggles, both default on ---

    static boolean signOn(Context c) { return prefs(c).getBoolean("signOn", true); }
    static void setSignOn(Context c, boolean v) { prefs(c).edit().putBoolean("signOn", v).apply(); }

    static boolean notifOn(Context c) { return prefs(c).getBoolean("notifOn", true); }
    static void setNotifOn(Context c, boolean v) { prefs(c).edit().putBoolean("notifOn", v).apply(); }

    static String macName(Context c) {
        JSONObject m = mac(c);
        return m == null ? "Mac" : m.optString("name", "Mac");
    }
}
