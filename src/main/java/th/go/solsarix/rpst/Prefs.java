/*
 * Keeps the app's persisted state in the private "rpst" SharedPreferences file: the portal base,
 * the token, cookie and user agent that Poller sends, the since cursor, the relogin flag, the
 * latest poll results and the asked flag. Every setter writes through apply, which updates the
 * in-memory values at once and saves to disk asynchronously. setBase and setToken also clear
 * related keys, so a new portal or a sign-out starts from an empty session.
 */
package th.go.solsarix.rpst;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/** All persisted state, kept in private SharedPreferences. */
final class Prefs {

    private Prefs() {}

    /** Default portal base. */
    static final String DEFAULT_BASE = "https://rpst-portal.example/pao/mobile/";

    /**
     * Each accessor reopens the same named file; the system caches the instance, so repeated calls
     * do not reread the disk.
     */
    static SharedPreferences p(Context c) {
        return c.getSharedPreferences("rpst", Context.MODE_PRIVATE);
    }

    static String base(Context c) {
        return p(c).getString("base", DEFAULT_BASE);
    }
    static void setBase(Context c, String base) {
        // A new portal means a new session: drop the old token/cookie/since.
        p(c).edit().putString("base", base)
                .putString("token", "").remove("since").remove("cookie").apply();
    }

    static String token(Context c) {
        return p(c).getString("token", "");
    }
    static void setToken(Context c, String token) {
        // A null token is stored as "", which token() and Poller treat as signed out.
        SharedPreferences.Editor ed = p(c).edit().putString("token", token == null ? "" : token);
        if (token == null || token.isEmpty()) {
            // Dropping since makes the next session poll from 0.
            ed.remove("since");
        } else {
            // a fresh login allows the "please re-login" notice again
            ed.putBoolean("relogin", false);
        }
        ed.apply();
    }

    /** Highest notice id seen so far, sent as the poll cursor. */
    static long since(Context c) {
        return p(c).getLong("since", 0);
    }
    static void setSince(Context c, long v) {
        // Stores the value as given; Poller.handle only passes values above 0.
        p(c).edit().putLong("since", v).apply();
    }

    /** Cookie header sent with polls. */
    static String cookie(Context c) {
        return p(c).getString("cookie", "");
    }
    static void setCookie(Context c, String cookie) {
        p(c).edit().putString("cookie", cookie == null ? "" : cookie).apply();
    }

    /** User-Agent reused by Poller for its requests. Blank until set. */
    static String ua(Context c) {
        return p(c).getString("ua", "");
    }
    static void setUa(Context c, String ua) {
        p(c).edit().putString("ua", ua).apply();
    }

    /** Whether the "please sign in again" notice was already posted for this session. */
    static boolean relogin(Context c) {
        return p(c).getBoolean("relogin", false);
    }
    static void setRelogin(Context c, boolean v) {
        p(c).edit().putBoolean("relogin", v).apply();
    }

    /** Last non-background poll result (JSON). */
    static String lastPoll(Context c) {
        return p(c).getString("lastPoll", "");
    }

    /**
     * Record one poll result as JSON: "bg" polls go to lastPollBg, every other
     * {@code via} to lastPoll. {@code items} = notices received this cycle.
     */
    static void setLastPoll(Context c, String via, String result, int items) {
        try {
            JSONObject o = new JSONObject();
            o.put("at", System.currentTimeMillis());
            o.put("via", via);
            o.put("result", result);
            o.put("items", items);
            // For example via "bg", result "ok" and 3 items store
            // {"at":…,"via":"bg","result":"ok","items":3} under lastPollBg; "app" and "web" share
            // lastPoll, so the later of the two overwrites the other.
            p(c).edit().putString(via.equals("bg") ? "lastPollBg" : "lastPoll", o.toString()).apply();
        } catch (Exception ignore) {}
    }

    /** Last background poll result (JSON). */
    static String lastPollBg(Context c) {
        return p(c).getString("lastPollBg", "");
    }

    /** Set once the user has been asked — ask once, never nag. */
    static boolean asked(Context c) {
        return p(c).getBoolean("asked", false);
    }
    static void setAsked(Context c) {
        p(c).edit().putBoolean("asked", true).apply();
    }
}
