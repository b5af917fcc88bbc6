/*
 * The app's start here: runs the real MainActivity under Robolectric against the portal stand-in
 * (stubs/portal), then does what the portal's page does and prints what the app did. Not part of
 * the default test run; the README gives the command.
 */
package th.go.solsarix.rpst;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import portal.Portal;

/**
 * Starts the server on a fixed port, runs MainActivity through two poll rounds as the page would,
 * and prints what the WebView loaded, the scheduled jobs and the notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        // System properties token, port, notices and path choose the setup; without them it uses
        // demo-token, port 8765 and stubs/notices.json.
        String token = System.getProperty("token", "demo-token");
        Portal portal = Portal.start(Integer.getInteger("port", 8765), token,
                new File(System.getProperty("notices", "stubs/notices.json")), null);
        Context app = RuntimeEnvironment.getApplication();
        Prefs.setBase(app, portal.base());   // as the server dialog does

        // With no path property the extra is null, so the activity loads the bare base.
        Intent intent = new Intent(app, MainActivity.class).putExtra("path", System.getProperty("path"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("WebView loaded: " + shadowOf(web).getLastLoadedUrl());
        // Interval is printed in whole minutes, for example 900000 ms gives 15.
        for (JobInfo j : ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs())
            System.out.println("job " + j.getId() + ": " + j.getService().getShortClassName() + " every "
                    + j.getIntervalMillis() / 60000 + " min, persisted " + j.isPersisted());

        MainActivity.Bridge bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("RpstApp");
        // Ids already printed, so the second round lists only the notifications it added.
        Set<Integer> seen = new HashSet<>();
        System.out.println("== round 1: setToken");
        bridge.setToken(token);
        // lastPoll is empty before the first poll, so "" is the value to wait past.
        awaitPoll(app, "");
        printNew(app, seen);
        System.out.println("== round 2: pollNow");
        // Snapshot taken so awaitPoll can tell when the pollNow result has replaced it.
        String before = Prefs.lastPoll(app);
        bridge.pollNow();
        awaitPoll(app, before);
        printNew(app, seen);
        System.out.println("since " + bridge.since() + "\ndiag " + bridge.diag());
        portal.stop();
    }

    /** Waits until the poll that a bridge call started on its own thread has recorded its result. */
    static void awaitPoll(Context c, String before) throws InterruptedException {
        // Gives up after 200 × 50 ms, or 10 s, and returns without an error, so a poll that never
        // finishes only shows in the printed output.
        for (int i = 0; i < 200 && Prefs.lastPoll(c).equals(before); i++) Thread.sleep(50);
    }

    private static void printNew(Context c, Set<Integer> seen) {
        int posted = 0;
        for (StatusBarNotification s : ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            // add returns false for an id seen in an earlier round, so that notification is
            // skipped.
            if (!seen.add(s.getId())) continue;
            Notification n = s.getNotification();
            System.out.println("notification " + s.getId() + " [" + n.getChannelId() + "] "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            posted++;
        }
        System.out.println(posted + " notification(s) posted; last poll " + Prefs.lastPoll(c));
    }
}
