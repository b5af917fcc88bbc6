/*
 * Tests Poller.run against a local Portal with the background flag off, and checks the posted
 * notifications, since, and the result string it records in Prefs.lastPollBg. It also covers
 * Prefs' rules for clearing the session, how a notice picks its channel, its text and its tap
 * target, and self-vibration. A last test covers BootReceiver scheduling PollService and the job
 * running one poll. setUp sets the base before the token because a new base clears the token.
 */
package th.go.solsarix.rpst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Vibrator;

import java.io.File;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.Portal;

/** Poller against the portal stand-in, the notifications it posts, Prefs' session rules and the background job. */
@RunWith(RobolectricTestRunner.class)
public class PollerTest {
    /**
     * Notices with ids up to 42; id 41 is an urgent notice with a known title.
     */
    private final File notices = new File("stubs/notices.json");
    private Portal portal;
    private Context app;
    private NotificationManager nm;

    @Before
    public void setUp() throws Exception {
        portal = Portal.start(0, "t0ken", notices, null);
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A static flag that Poller reads; it is reset here because a value left by another test
        // would change vibration.
        MainActivity.foreground = false;
        Prefs.setBase(app, portal.base());
        Prefs.setToken(app, "t0ken");
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /**
     * Result string of the last background poll, for example "ok", "login", "http404", "blocked"
     * or "network".
     */
    private String result() throws Exception {
        return new JSONObject(Prefs.lastPollBg(app)).getString("result");
    }

    @Test
    public void pollPostsEachNewNoticeAndMovesSince() throws Exception {
        // Since starts at 0, so both notices are posted, since becomes 42 and the record counts 2
        // items.
        Poller.run(app);
        assertEquals(2, nm.getActiveNotifications().length);
        assertEquals("หนังสือด่วน ที่ 12/2569", shadowOf(nm).getNotification(41).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(42, Prefs.since(app));
        assertEquals(2, new JSONObject(Prefs.lastPollBg(app)).getInt("items"));
        nm.cancelAll();
        // A second poll from since 42 gets nothing new, so nothing is posted and since does not
        // move.
        Poller.run(app);
        assertEquals(0, nm.getActiveNotifications().length);
        assertEquals("ok", result());
        assertEquals(42, Prefs.since(app));
    }

    @Test
    public void signedOutPollAsksNothing() {
        // Without a token, run returns before recording anything, so lastPollBg stays empty.
        Prefs.setToken(app, "");
        Poller.run(app);
        assertEquals("", Prefs.lastPollBg(app));
    }

    @Test
    public void rejectedTokenPostsOneReloginNoticeUntilNextLogin() throws Exception {
        // An unknown token gets a 401 with reason "login", which is recorded as "login" and posts
        // the sign-in notice 900001.
        Prefs.setToken(app, "stale");
        Poller.run(app);
        assertEquals("login", result());
        assertNotNull(shadowOf(nm).getNotification(900001));
        nm.cancelAll();
        // The relogin flag keeps a second rejected poll from posting the notice again.
        Poller.run(app);
        assertNull(shadowOf(nm).getNotification(900001));
        // A new token clears the relogin flag, so the next rejection posts the notice again; since
        // stays 0.
        Prefs.setToken(app, "stale2");
        Poller.run(app);
        assertNotNull(shadowOf(nm).getNotification(900001));
        assertEquals(0, Prefs.since(app));
    }

    @Test
    public void nonJsonBlockedAndNetworkFailuresAreRecorded() throws Exception {
        // A base outside /pao/mobile/ gets the server's 404 page, recorded as "http404".
        Prefs.setBase(app, portal.base().replace("/pao/mobile/", "/old/"));
        Prefs.setToken(app, "t0ken");
        Poller.run(app);
        assertEquals("http404", result());

        portal.stop();
        portal = Portal.start(0, "t0ken", notices, "__test");
        // A new base clears the token, so it must be set again before polling.
        Prefs.setBase(app, portal.base());
        Prefs.setToken(app, "t0ken");
        // Without the challenge cookie the server returns an HTML script page instead of JSON,
        // recorded as "blocked".
        Poller.run(app);
        assertEquals("blocked", result());
        // The cookie saved in Prefs is sent with the poll, so the request passes the challenge.
        Prefs.setCookie(app, "__test=9f2c");
        Poller.run(app);
        assertEquals("ok", result());

        portal.stop();
        Prefs.setSince(app, 41);
        // With the server stopped the connection fails, which is recorded as "network" and leaves
        // since at 41.
        Poller.run(app);
        assertEquals("network", result());
        assertEquals(41, Prefs.since(app));
    }

    @Test
    public void prefsClearTheSessionOnNewBaseOrSignOut() {
        // Signing out with an empty token resets since to 0.
        Prefs.setSince(app, 5);
        Prefs.setToken(app, "");
        assertEquals(0, Prefs.since(app));
        Prefs.setRelogin(app, true);
        // Setting a non-empty token clears the relogin flag.
        Prefs.setToken(app, "t1");
        assertFalse(Prefs.relogin(app));
        Prefs.setSince(app, 5);
        Prefs.setCookie(app, "s=1");
        // Moving to a new base clears the token, since and cookie.
        Prefs.setBase(app, "https://other.example/mobile/");
        assertEquals("", Prefs.token(app));
        assertEquals(0, Prefs.since(app));
        assertEquals("", Prefs.cookie(app));
    }

    @Test
    public void noticeGoesToItsChannelWithFirstLineAndOpensItsPath() {
        // Urgent outranks silent: urgent goes to CH_URGENT whatever silent says, silent alone goes
        // to CH_QUIET, and neither goes to CH_NORMAL.
        String[][] cases = {  // urgent, silent -> channel
            {"true", "false", Poller.CH_URGENT}, {"false", "true", Poller.CH_QUIET},
            {"true", "true", Poller.CH_URGENT}, {"false", "false", Poller.CH_NORMAL}};
        for (int i = 0; i < cases.length; i++) {
            Poller.show(app, i, "t", "x", "", Boolean.parseBoolean(cases[i][0]), Boolean.parseBoolean(cases[i][1]));
            assertEquals(cases[i][2], shadowOf(nm).getNotification(i).getChannelId());
        }
        Poller.show(app, 10, "ประชุม", "ห้อง 3\nเวลา 13:30", "#/doc/10", false, false);
        Notification n = shadowOf(nm).getNotification(10);
        // The collapsed text is the body's first line, and the expanded text is the full body.
        assertEquals("ห้อง 3", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("ห้อง 3\nเวลา 13:30", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.ic_stat, n.getSmallIcon().getResId());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("#/doc/10", tap.getStringExtra("path"));
        // When the first line is empty, the collapsed text falls back to the whole body, "\nเวลา".
        Poller.show(app, 11, "t", "\nเวลา", "", false, false);
        assertEquals("\nเวลา", shadowOf(nm).getNotification(11).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void appBuzzesItselfOnlyInForegroundWhenChannelIsMuted() {
        Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        MainActivity.foreground = true;
        // In the foreground with the channel at its own importance, the app does not vibrate.
        Poller.show(app, 1, "t", "x", "", false, false);
        assertNull(shadowOf(v).getPattern());
        // The normal channel is registered here at IMPORTANCE_LOW.
        nm.createNotificationChannel(new NotificationChannel(Poller.CH_NORMAL, "n", NotificationManager.IMPORTANCE_LOW));
        MainActivity.foreground = false;
        // In the background with the low channel, the app still does not vibrate.
        Poller.show(app, 2, "t", "x", "", false, false);
        assertNull(shadowOf(v).getPattern());
        MainActivity.foreground = true;
        // It vibrates with VIB_NORMAL only when it is in the foreground and the channel is at low
        // importance.
        Poller.show(app, 3, "t", "x", "", false, false);
        assertArrayEquals(Poller.VIB_NORMAL, shadowOf(v).getPattern());
    }

    @Test
    public void jobIsScheduledOnceAndRunsAPoll() throws Exception {
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The manifest must register BootReceiver for BOOT_COMPLETED.
        List<ResolveInfo> boot = app.getPackageManager().queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED), 0);
        assertEquals(BootReceiver.class.getName(), boot.get(0).activityInfo.name);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobInfo job = js.getPendingJob(PollService.JOB_ID);
        // 900000 ms is 15 minutes; the job survives reboot and needs any network.
        assertEquals(900000L, job.getIntervalMillis());
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        PollService.schedule(app);
        assertEquals(1, js.getAllPendingJobs().size());
        // Scheduling again keeps the existing job: there is still one job, and the JobInfo is the
        // same object.
        assertTrue(job == js.getPendingJob(PollService.JOB_ID));

        PollService service = Robolectric.buildService(PollService.class).create().get();
        // Returning true means the poll goes on on another thread, so the loop waits up to 200 ×
        // 50 ms, or 10 s, for jobFinished.
        assertTrue(service.onStartJob(null));
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) Thread.sleep(50);
        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals("ok", result());
        assertEquals(42, Prefs.since(app));
    }
}
