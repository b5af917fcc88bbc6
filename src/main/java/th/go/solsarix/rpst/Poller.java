/*
 * Fetches new notices from the portal API and turns them into Android notifications. run makes the
 * HTTP poll with the token, cookie and user agent stored in Prefs, while fromWeb takes a reply the
 * WebView already fetched; both hand the parsed JSON to handle. handle posts each item through
 * show and advances the since cursor, or on 401/403 may post a single re-login notice. Every
 * outcome is recorded with Prefs.setLastPoll, which diag later reports next to channel, ringer and
 * power state. run and fromWeb are synchronized on the class, so two rounds never overlap.
 */
package th.go.solsarix.rpst;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/** One poll round-trip: call the API with the stored token, post notifications. */
final class Poller {

    private Poller() {}

    /** Poll once (network). Posts any new notifications itself. */
    static synchronized void run(Context ctx) {
        // When no token is stored, nothing is recorded with setLastPoll, so diagnostics keep
        // showing the previous result.
        String token = Prefs.token(ctx);
        if (token.isEmpty()) return;                            // not logged in yet

        HttpURLConnection con = null;
        // The via tag picks the Prefs slot for the result: "bg" goes to lastPollBg and "app" to
        // lastPoll.
        String via = MainActivity.foreground ? "app" : "bg"; // foreground poll vs background job
        try {
            // The URL is base and path joined directly, so the stored base must end with a slash,
            // as DEFAULT_BASE does; with since 42 the query ends in since=42.
            URL url = new URL(Prefs.base(ctx) + "api.php?a=poll&since=" + Prefs.since(ctx));
            con = (HttpURLConnection) url.openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setRequestProperty("X-App-Token", token);
            con.setRequestProperty("Accept", "application/json");
            String cookie = Prefs.cookie(ctx);
            if (!cookie.isEmpty()) con.setRequestProperty("Cookie", cookie);
            String ua = Prefs.ua(ctx);
            if (!ua.isEmpty()) con.setRequestProperty("User-Agent", ua);

            // For 4xx/5xx responses getInputStream throws, so the body is read from getErrorStream
            // instead; this lets a JSON 401/403 body reach handle with its reason.
            int code = con.getResponseCode();
            InputStream in = (code >= 400) ? con.getErrorStream() : con.getInputStream();
            String body = read(in).trim();

            // API responses are JSON; anything else is an HTTP error page or a
            // script-based bot-challenge page, recorded as such.
            if (!body.startsWith("{")) {
                // A 503 HTML page records "http503"; a null error stream gives an empty body,
                // which also ends up as "http" plus the code.
                String result = (body.contains("aes.js") || body.contains("slowAES")) ? "blocked" : "http" + code;
                Prefs.setLastPoll(ctx, via, result, 0);
                return;
            }
            // A body that starts with { but fails to parse, or any exception thrown in handle,
            // falls into the catch below and is recorded as "network".
            JSONObject res = new JSONObject(body);
            handle(ctx, res, code, via);
        } catch (Exception e) {
            // Leave `since` untouched so we retry the same notices next round.
            Prefs.setLastPoll(ctx, via, "network", 0);
        } finally {
            // Runs on every path, including the early return for non-JSON bodies.
            if (con != null) con.disconnect();
        }
    }

    /** Handle a poll reply that was fetched by the WebView. */
    static synchronized void fromWeb(Context ctx, String json) {
        try {
            JSONObject res = new JSONObject(json);
            // The fixed code 200 means the 401/403 branch of handle never runs for web replies,
            // and the result lands in lastPoll under "web".
            handle(ctx, res, 200, "web");
        } catch (Exception e) {
            // since is only advanced at the end of handle, so a failure here leaves the cursor
            // where it was.
            Prefs.setLastPoll(ctx, "web", "error", 0);
        }
    }

    /** Post notices + advance `since`, or flag re-login on 401 / 403. */
    private static void handle(Context ctx, JSONObject res, int code, String via) throws Exception {
        // Every 401/403 reply records "login", but only the four listed reasons can post the
        // notice; any other reason, or none, records without notifying.
        if (code == 401 || code == 403) {
            String reason = res.optString("reason");
            boolean isAuthFail = "password".equals(reason) || "login".equals(reason)
                    || "unit".equals(reason)
                    || "suspended".equals(reason);
            // The flag is cleared by Prefs.setToken with a non-empty token, so the notice can only
            // reappear after a fresh login followed by another auth failure.
            if (isAuthFail && !Prefs.relogin(ctx)) {
                // Posted on the normal channel (urgent and silent both false) with an empty path;
                // the fixed id means a repeat replaces this notification instead of adding
                // another.
                show(ctx, 900001, "🔐 กรุณาเข้าสู่ระบบใหม่",
                        res.optString("msg", "เปิดแอปแล้วเข้าสู่ระบบอีกครั้ง"), "", false, false);
                Prefs.setRelogin(ctx, true);   // one notice, not one per poll cycle
            }
            Prefs.setLastPoll(ctx, via, "login", 0);
            return;
        }
        // A missing or false ok counts as an error, and since stays put so the same notices are
        // requested again.
        if (!res.optBoolean("ok")) { Prefs.setLastPoll(ctx, via, "error", 0); return; }

        int received = 0;
        // With no items array, no notices are shown, but since can still advance from max.
        JSONArray items = res.optJSONArray("items");
        if (items != null) {
            for (int i = 0; i < items.length(); i++) {
                // getJSONObject and getInt throw on a malformed item or a missing id; earlier
                // items are already shown, since is not saved, and the next round posts them again
                // under the same ids.
                JSONObject it = items.getJSONObject(i);
                show(ctx, it.getInt("id"), it.optString("title"), it.optString("body"),
                     it.optString("path"), it.optBoolean("urgent"), it.optBoolean("silent"));
                received++;
            }
        }
        // max falls back to the current since, so a reply without max stores the same value again,
        // and values of 0 or below are skipped; for example since 40 and max 57 make the next poll
        // ask since=57.
        long max = res.optLong("max", Prefs.since(ctx));
        if (max > 0) Prefs.setSince(ctx, max);
        Prefs.setLastPoll(ctx, via, "ok", received);
    }

    /**
     * Returns "" for a null stream; the loop ends at end of stream or once about 2,000,000 bytes
     * are held, and because the size check comes before each write, one more 8192-byte chunk can
     * still land past that mark.
     */
    private static String read(InputStream in) throws Exception {
        if (in == null) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0 && bos.size() < 2_000_000) bos.write(buf, 0, n);
        in.close();
        // Decoding once at the end keeps multi-byte UTF-8 characters whole even when they are
        // split across chunks.
        return bos.toString("UTF-8");
    }

    // ---- channels (notification channels + sounds, Android 8+) --------------
    // Three channels so importance / sound / vibration / light differ. The ids end
    // in 2 because channel settings can't change on an existing id.
    static final String CH_URGENT = "rpst_urgent2";   // high — long vibration + sound, red light
    static final String CH_NORMAL = "rpst_normal2";   // high — short vibration + sound, green light
    static final String CH_QUIET  = "rpst_quiet2";    // low  — no vibration, no sound

    // Vibration patterns (leading 0 = no initial delay; ON,OFF pairs).
    static final long[] VIB_URGENT = { 0, 400, 200, 400, 200, 700 };   // long buzz burst
    /**
     * Both patterns feed the channels, the pre-O builder fallback and alert, so changing one
     * changes all three paths.
     */
    static final long[] VIB_NORMAL = { 0, 250, 150, 250 };             // one soft pulse


    /**
     * Looks up NotificationChannel and the NotificationManager channel methods by reflection, so
     * the class is never referenced directly; below O it returns at once. It runs before every
     * show and in diag, and creating an existing channel again does not override the user's
     * settings for it.
     */
    static void channels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            Class<?> chCls = Class.forName("android.app.NotificationChannel");
            Constructor<?> ctor = chCls.getConstructor(String.class, CharSequence.class, int.class);
            Method create = NotificationManager.class.getMethod("createNotificationChannel", chCls);
            Method delete = NotificationManager.class.getMethod("deleteNotificationChannel", String.class);
            Method setDesc = chCls.getMethod("setDescription", String.class);
            Method enVib = chCls.getMethod("enableVibration", boolean.class);
            Method setVib = chCls.getMethod("setVibrationPattern", long[].class);
            Method enLight = chCls.getMethod("enableLights", boolean.class);
            Method setLight = chCls.getMethod("setLightColor", int.class);
            Method setSound = chCls.getMethod("setSound", Uri.class, AudioAttributes.class);

            // default system notification sound
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();

            Object urgent = ctor.newInstance(CH_URGENT, "หนังสือด่วน / ประกาศด่วน", NotificationManager.IMPORTANCE_HIGH);
            setDesc.invoke(urgent, "มีเสียง สั่นยาว และเด้งบนหน้าจอ");
            enVib.invoke(urgent, true); setVib.invoke(urgent, new Object[]{VIB_URGENT});
            setSound.invoke(urgent, sound, attrs);
            enLight.invoke(urgent, true); setLight.invoke(urgent, 0xFFDC2626);   // red light

            Object normal = ctor.newInstance(CH_NORMAL, "หนังสือเข้าใหม่ / ข่าวสาร", NotificationManager.IMPORTANCE_HIGH);
            setDesc.invoke(normal, "มีเสียงและสั่นสั้น");
            enVib.invoke(normal, true); setVib.invoke(normal, new Object[]{VIB_NORMAL});
            setSound.invoke(normal, sound, attrs);
            enLight.invoke(normal, true); setLight.invoke(normal, 0xFF005A31); // green light

            // IMPORTANCE_LOW shows the notice without sound or a heads-up pop-up; the channel gets
            // no pattern and no light colour.
            Object quiet = ctor.newInstance(CH_QUIET, "แจ้งเตือนแบบเงียบ (กลางคืน)", NotificationManager.IMPORTANCE_LOW);
            enVib.invoke(quiet, false);
            // Passing null clears the default sound a new channel would otherwise have.
            setSound.invoke(quiet, null, null);          // silent

            // Channels are registered only after each one is fully configured, because the system
            // ignores most later changes to an existing channel.
            create.invoke(nm, urgent); create.invoke(nm, normal); create.invoke(nm, quiet);

            // remove the older channel ids
            for (String old : new String[]{ "rpst_urgent", "rpst_normal", "rpst_quiet" }) {
                // Each delete has its own catch, so a failure on one old id does not skip the
                // others.
                try { delete.invoke(nm, old); } catch (Exception ignore) {}
            }
        } catch (Exception ignore) { /* API issue — safe to skip */ }
    }

    /**
     * Post one notification. urgent → urgent channel; silent → quiet channel;
     * otherwise normal.
     */
    static void show(Context ctx, int id, String title, String text, String path,
                     boolean urgent, boolean silent) {
        // Runs on every post so the channel named below exists before the builder uses it.
        channels(ctx);
        // A per-notice data URI keeps each notice's PendingIntent distinct.
        Intent open = new Intent(ctx, MainActivity.class);
        open.putExtra("path", path == null ? "" : path);
        open.setData(Uri.parse("rpst://notice/" + id));
        open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The notice id doubles as the request code; FLAG_UPDATE_CURRENT refreshes the path extra
        // when the same id is posted again, and FLAG_IMMUTABLE keeps the receiving side from
        // changing the intent.
        PendingIntent pi = PendingIntent.getActivity(ctx, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // urgent wins over silent: a notice flagged both urgent and silent goes to CH_URGENT.
        String ch = urgent ? CH_URGENT : (silent ? CH_QUIET : CH_NORMAL);
        Notification.Builder b = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Builds the channel-aware builder by reflection; if that fails, b stays null and the
            // pre-O builder below is used even on newer versions.
            try { b = Notification.Builder.class.getConstructor(Context.class, String.class)
                      .newInstance(ctx, ch); } catch (Exception ignore) {}
        }
        if (b == null) {                                   // no channel builder: set sound/priority directly
            b = new Notification.Builder(ctx);
            b.setPriority(silent ? Notification.PRIORITY_LOW : Notification.PRIORITY_HIGH);
            // Silent notices on this path get neither default sound, lights nor a vibration
            // pattern.
            if (!silent) { b.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
                           b.setVibrate(urgent ? VIB_URGENT : VIB_NORMAL); }
        }

        if (text == null) text = "";
        int nl = text.indexOf('\n');
        // The check is nl > 0, not nl >= 0, so a text starting with a newline keeps the whole text
        // as the content line; "Meeting\nRoom 3" shows "Meeting" collapsed and both lines when
        // expanded.
        String firstLine = nl > 0 ? text.substring(0, nl) : text;
        b.setSmallIcon(R.drawable.ic_stat)
         .setContentTitle(title)
         .setContentText(firstLine)                        // first line only
         .setStyle(new Notification.BigTextStyle().bigText(text))  // expand to the full multi-line text
         .setAutoCancel(true).setContentIntent(pi)
         .setColor(0xFF005A31)
         .setWhen(System.currentTimeMillis())
         .setShowWhen(true).setCategory(Notification.CATEGORY_MESSAGE);

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing a notice id replaces its earlier notification instead of stacking a second one.
        if (nm != null) nm.notify(id, b.build());

        // While the app is in the foreground, play the sound/vibration ourselves
        // when the channel itself won't.
        if (!silent && MainActivity.foreground && !channelAudible(ctx, ch)) alert(ctx, urgent);
    }

    /** True when the channel will play its sound + vibrate (not muted/silent). */
    static boolean channelAudible(Context ctx, String id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;   // < O: assume audible
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            // A channel deleted after channels ran comes back null here.
            Object ch = NotificationManager.class.getMethod("getNotificationChannel", String.class).invoke(nm, id);
            if (ch == null) return false;                                  // can't confirm → fall back
            int imp = (Integer) ch.getClass().getMethod("getImportance").invoke(ch);
            Object sound = ch.getClass().getMethod("getSound").invoke(ch);
            boolean vib = (Boolean) ch.getClass().getMethod("shouldVibrate").invoke(ch);
            // A channel counts as audible at importance DEFAULT or higher with a sound or
            // vibration; if the user lowers CH_NORMAL to LOW, this returns false and alert plays
            // instead.
            return imp >= NotificationManager.IMPORTANCE_DEFAULT && (sound != null || vib);
        } catch (Exception e) { return true; }                             // best-effort; don't double the sound
    }

    /** Vibrate and play the default notification sound, honouring the ringer mode. */
    static void alert(Context ctx, boolean urgent) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // A missing AudioManager is treated as normal ringer mode.
            int mode = am == null ? AudioManager.RINGER_MODE_NORMAL : am.getRingerMode();
            if (mode == AudioManager.RINGER_MODE_SILENT) return;            // honor silent/mute
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // A repeat index of -1 plays the pattern once.
            if (v != null && v.hasVibrator()) v.vibrate(urgent ? VIB_URGENT : VIB_NORMAL, -1);
            // In vibrate mode only the buzz above runs; the sound plays only in normal mode.
            if (mode == AudioManager.RINGER_MODE_NORMAL) {
                Ringtone r = RingtoneManager.getRingtone(ctx,
                        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                if (r != null) r.play();
            }
        } catch (Exception ignore) {}
    }

    /** Diagnostics (channels, ringer, DND, battery, last polls) as a JSON string. */
    static String diag(Context ctx) {
        // Everything is gathered inside one try, so an exception stops the keys that follow but
        // the JSON built so far is still returned.
        JSONObject o = new JSONObject();
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            JSONArray chs = new JSONArray();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channels(ctx);                                  // ensure exist before reading
                for (String id : new String[]{ CH_URGENT, CH_NORMAL }) {   // QUIET is silent by design
                    JSONObject c = new JSONObject();
                    c.put("id", id);
                    try {
                        // A null channel makes the next line throw, which the catch reports as
                        // "error": true for that entry.
                        Object ch = NotificationManager.class.getMethod("getNotificationChannel", String.class).invoke(nm, id);
                        c.put("name", String.valueOf(ch.getClass().getMethod("getName").invoke(ch)));
                        c.put("importance", ch.getClass().getMethod("getImportance").invoke(ch));
                        c.put("sound", ch.getClass().getMethod("getSound").invoke(ch) != null);
                        c.put("vibrate", ch.getClass().getMethod("shouldVibrate").invoke(ch));
                    } catch (Exception ex) { c.put("error", true); }
                    chs.put(c);
                }
            }
            o.put("channels", chs);
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            o.put("ringer", am == null ? AudioManager.RINGER_MODE_NORMAL : am.getRingerMode()); // 0 silent · 1 vibrate · 2 sound
            o.put("notifVolume", am == null ? -1 : am.getStreamVolume(AudioManager.STREAM_NOTIFICATION)); // 0 = muted
            // INTERRUPTION_FILTER_ALL, the fallback, is the value for Do Not Disturb being off.
            o.put("dnd", nm == null ? NotificationManager.INTERRUPTION_FILTER_ALL : nm.getCurrentInterruptionFilter());
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager reports false.
            o.put("batteryFree", pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
            // Prefs stores these as JSON text, so each shows up as an escaped string inside the
            // output, and as "" when nothing has been recorded yet.
            o.put("last", Prefs.lastPoll(ctx));             // last non-background poll {at,via,result,items}
            o.put("lastBg", Prefs.lastPollBg(ctx));         // last background poll     {at,via,result,items}
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("brand", Build.MANUFACTURER);
        } catch (Exception ignore) {}
        return o.toString();
    }
}
