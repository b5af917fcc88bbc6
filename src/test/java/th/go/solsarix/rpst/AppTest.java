/*
 * Drives the app end to end under Robolectric. Each test starts MainActivity against a local
 * Portal server, takes the WebView out of the content view along with its RpstApp JavaScript
 * interface, and then calls the WebView clients and bridge methods directly, as the page would. It
 * then checks what the app loaded, started, stored in Prefs or posted. setUp starts a fresh Portal
 * on a free port and points Prefs at it before any activity exists, and tearDown stops it, so
 * every test sees the same token and notice list. Started intents are read back from a queue in
 * order, so the assertions follow the order of the calls that fired them.
 */
package th.go.solsarix.rpst;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import java.io.File;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import portal.Portal;

/** The app's jobs through MainActivity, its WebView clients and its RpstApp bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Local HTTP server the app talks to; it accepts only the token "t0ken" and serves the notices
     * from stubs/notices.json.
     */
    private Portal portal;
    private Context app;
    private String base;
    /**
     * Kept so tests can deliver new intents and drive pause and resume on the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private MainActivity.Bridge bridge;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server pick a free port, and the null cookie name turns the challenge
        // page off, so poll requests reach the JSON API.
        portal = Portal.start(0, "t0ken", new File("stubs/notices.json"), null);
        app = RuntimeEnvironment.getApplication();
        base = portal.base();
        // Must run before the activity starts so the WebView's first load uses this server; as
        // PollerTest shows, a new base also clears token, since and cookie.
        Prefs.setBase(app, base);
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /**
     * Builds and runs the activity through create, start and resume, passing path as the "path"
     * extra; a null path means no extra value.
     */
    private void start(String path) {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("path", path)).setup();
        activity = controller.get();
        // The WebView is the first child of the content view, which shows the activity sets it as
        // its whole content.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Taken from the shadow by the name the page uses, so calls here go to the same object the
        // page's script would call.
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("RpstApp");
    }

    private Intent started() {
        // Each call removes the next started intent from the queue; a second call in a row returns
        // the intent after it, not the same one.
        return shadowOf(activity).getNextStartedActivity();
    }

    private NotificationManager nm() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void startShowsPortalWithBridgeChannelsAndJob() {
        start("#/inbox");
        assertEquals(base + "#/inbox", shadowOf(web).getLastLoadedUrl());
        String ua = web.getSettings().getUserAgentString();
        // The UA suffix carries the same version string that bridge.version() returns, and Prefs
        // keeps an exact copy of the full string.
        assertTrue(ua, ua.endsWith(" RpstApp/1.0"));
        assertEquals(ua, Prefs.ua(app));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertNotNull(bridge);
        // All three channels must exist as soon as the activity has started, before any notice is
        // shown.
        for (String ch : new String[]{Poller.CH_URGENT, Poller.CH_NORMAL, Poller.CH_QUIET})
            assertNotNull(ch, nm().getNotificationChannel(ch));
        // Starting the activity alone is enough to schedule the background poll job under
        // PollService.JOB_ID.
        assertEquals(PollService.JOB_ID, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
                .getAllPendingJobs().get(0).getId());
        assertEquals("RPST", activity.getString(R.string.app_name));
    }

    @Test
    public void noticeTapOpensItsPathWhileOpen() {
        start(null);
        // Arguments are id, title, body, tap path, urgent and silent; the notice's content intent
        // carries "#/doc/5" as its path.
        Poller.show(app, 5, "t", "b", "#/doc/5", false, false);
        // The saved intent is the one the notification's PendingIntent would fire when tapped.
        Intent tap = shadowOf(nm().getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        // Delivering it to the running activity, not a new one, must make the existing WebView
        // load base plus the path.
        controller.newIntent(tap);
        assertEquals(base + "#/doc/5", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void linksStayInsideOrOpenOutside() {
        start(null);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A URL under the base returns false, so the WebView itself loads it; an outside URL
        // returns true and is handed to an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(web, base + "inbox.php"));
        assertTrue(client.shouldOverrideUrlLoading(web, "https://line.me/ti/p/x"));
        assertEquals(Uri.parse("https://line.me/ti/p/x"), started().getData());
        // Downloads are not fetched in the app; the file URL is opened with ACTION_VIEW like an
        // outside link.
        shadowOf(web).getDownloadListener().onDownloadStart(base + "f.pdf", "", "", "application/pdf", 1);
        assertEquals(Uri.parse(base + "f.pdf"), started().getData());

        // From here on, starting an intent that no activity handles throws, so the fallback and
        // toast paths below are the ones that get taken.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("https://m.example.org/app"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the browser fallback URL can be resolved, so a start only succeeds if the app turns
        // the intent: URL into that fallback.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(fallback, browser);
        assertTrue(client.shouldOverrideUrlLoading(web,
                "intent://scan/#Intent;scheme=zxing;S.browser_fallback_url=https%3A%2F%2Fm.example.org%2Fapp;end"));
        assertEquals(fallback.getData(), started().getData());
        // No app handles the line scheme, so the app shows a toast with its own text for that
        // scheme.
        client.shouldOverrideUrlLoading(web, "line://msg/text/hi");
        assertEquals("ไม่พบแอป LINE", ShadowToast.getTextOfLatestToast());
        // tel: also has no handler here and falls to the general toast, which differs from the one
        // above.
        client.shouldOverrideUrlLoading(web, "tel:1111");
        assertEquals("เปิดลิงก์ไม่ได้", ShadowToast.getTextOfLatestToast());

        // With history to go back to, Back must move the WebView back once rather than finish the
        // activity.
        shadowOf(web).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }

    @Test
    public void sessionCookiesAndTokenDrivePolls() throws Exception {
        start(null);
        // Besides saving the token, setToken starts a poll on its own thread; awaitPoll with ""
        // waits for the first result that is recorded.
        bridge.setToken("t0ken");
        assertEquals("t0ken", Prefs.token(app));
        Start.awaitPoll(app, "");
        // Both notices in the file are newer than since 0, so two notifications appear and since
        // moves to the highest id, 42.
        assertEquals(2, nm().getActiveNotifications().length);
        assertEquals("42", bridge.since());

        CookieManager.getInstance().setCookie(base, "PHPSESSID=a1");
        // A finished page load copies the WebView's cookie for the base into Prefs, so background
        // polls can send it.
        shadowOf(web).getWebViewClient().onPageFinished(web, base);
        assertEquals("PHPSESSID=a1", Prefs.cookie(app));
        // The cookie is changed after the page load so the test can show that pause saves it
        // again.
        CookieManager.getInstance().setCookie(base, "PHPSESSID=b2");
        controller.pause();
        assertEquals("PHPSESSID=b2", Prefs.cookie(app));

        // Snapshot both poll records; the foreground record must change, while the background one
        // stays the same.
        String before = Prefs.lastPollBg(app);
        String round1 = Prefs.lastPoll(app);
        // Resuming triggers another foreground poll; since is already 42, so it finds nothing and
        // records "items":0.
        controller.resume();
        Start.awaitPoll(app, round1);
        assertTrue(Prefs.lastPoll(app), Prefs.lastPoll(app).contains("\"items\":0"));
        assertEquals(before, Prefs.lastPollBg(app));
    }

    @Test
    public void mainFrameErrorShowsOfflinePageWhoseButtonsWork() {
        start("#/x");
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A sub-frame error must not replace the page, so nothing is loaded with
        // loadDataWithBaseURL.
        client.onReceivedError(web, request(false), error("net::ERR_TIMED_OUT"));
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        // Only a main-frame error swaps in the offline page, which shows the error text and has
        // buttons that call back into the bridge.
        client.onReceivedError(web, request(true), error("net::ERR_CONNECTION_REFUSED"));
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("net::ERR_CONNECTION_REFUSED") && page.contains("RpstApp.retry()")
                && page.contains("RpstApp.changeServer()"));
        // Retry reloads the bare base, not the "#/x" path the activity was started with.
        bridge.retry();
        assertEquals(base, shadowOf(web).getLastLoadedUrl());
        bridge.changeServer();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Opens the server dialog, types the input and presses the button. */
    private void server(String input, int button) {
        // The dialog's content view is an EditText, so the text can be set as if typed in before
        // the click.
        bridge.changeServer();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(input);
        d.getButton(button).performClick();
        // Button clicks post work to the main looper; idling it runs that work before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serverDialogSetsNewBaseClearsSessionAndLoads() {
        start(null);
        Prefs.setToken(app, "t0ken");
        Prefs.setSince(app, 9);
        // Input that is only blanks is ignored: base and token stay as they were.
        server("   ", AlertDialog.BUTTON_POSITIVE);
        assertEquals(base, Prefs.base(app));
        assertEquals("t0ken", Prefs.token(app));
        server("portal.example", AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://portal.example/mobile/", Prefs.base(app));
        assertEquals("", Prefs.token(app));
        assertEquals(0, Prefs.since(app));
        assertEquals("https://portal.example/mobile/", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).wasClearHistoryCalled());
        // The neutral button ignores the typed text and goes back to Prefs.DEFAULT_BASE.
        server("x", AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Prefs.DEFAULT_BASE, Prefs.base(app));
        assertEquals(Prefs.DEFAULT_BASE, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void serverAddressIsNormalised() {
        start(null);
        // Rules shown by the cases: input is trimmed, the scheme defaults to https, /mobile/ is
        // added only when there is no path, and a trailing slash is always ensured.
        String[][] cases = {
            {"http://10.0.0.5", "http://10.0.0.5/mobile/"},
            {" https://portal.example/pao/mobile ", "https://portal.example/pao/mobile/"},
            {"portal.example/pao", "https://portal.example/pao/"},
            {"https://portal.example/app/", "https://portal.example/app/"},
        };
        for (String[] c : cases) {
            server(c[0], AlertDialog.BUTTON_POSITIVE);
            assertEquals(c[0], c[1], Prefs.base(app));
        }
    }

    /**
     * Only isForMainFrame changes what the client does in these tests; the other methods just
     * return fixed values.
     */
    private static WebResourceRequest request(boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://127.0.0.1/"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * The description is the text the offline page is expected to show.
     */
    private static WebResourceError error(String why) {
        return new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return why; }
        };
    }

    /**
     * Fakes the page's file input; createIntent returns null, so the app has to build its own
     * camera or picker intent.
     */
    private static WebChromeClient.FileChooserParams chooser(boolean capture, int mode, String... accept) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return accept; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileChooserUsesCameraOrPickerAndHandsBackUris() {
        start(null);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        // One-element array so the lambda can store the last value handed back; it is overwritten
        // on every callback.
        Uri[][] got = new Uri[1][];
        ValueCallback<Uri[]> cb = v -> got[0] = v;

        // Capture with an image type opens the camera and passes it an EXTRA_OUTPUT URI created in
        // advance.
        chrome.onShowFileChooser(web, cb, chooser(true, 0, "image/*"));
        Intent cam = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri shot = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera returns no data, so the app hands back the output URI it created itself.
        shadowOf(activity).receiveResult(cam, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{shot}, got[0]);

        chrome.onShowFileChooser(web, cb, chooser(true, 0, "image/jpeg"));
        cam = shadowOf(activity).getNextStartedActivityForResult().intent;
        shot = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // On cancel the callback gets null (got[0] is overwritten), and the unused output URI is
        // deleted from the content resolver.
        shadowOf(activity).receiveResult(cam, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().contains(shot));

        chrome.onShowFileChooser(web, cb, chooser(true, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*", ".pdf"));
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("*/*", pick.getType());
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        Uri a = Uri.parse("content://docs/1"), b = Uri.parse("content://docs/2");
        ClipData two = ClipData.newRawUri("", a);
        two.addItem(new ClipData.Item(b));
        Intent picked = new Intent();
        picked.setClipData(two);
        // A multi-pick result arrives as ClipData; every item is handed back, in order.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[]{a, b}, got[0]);
    }

    /**
     * Camera-only WebView permission request that records the answer; a null answer means the app
     * has not decided yet.
     */
    private static class CamRequest extends PermissionRequest {
        final String origin;
        String answer;
        CamRequest(String origin) { this.origin = origin; }
        public Uri getOrigin() { return Uri.parse(origin); }
        public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] r) { answer = "grant"; }
        public void deny() { answer = "deny"; }
    }

    @Test
    public void qrCameraIsGrantedToPortalWhenCameraPermitted() {
        start(null);
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        String origin = base.replaceAll("/pao/mobile/$", "");
        CamRequest other = new CamRequest("https://evil.example"), asked = new CamRequest(origin),
                refused = new CamRequest(origin), direct = new CamRequest(origin);
        // A request from any other origin is denied at once, without asking for the camera
        // permission.
        chrome.onPermissionRequest(other);
        assertEquals("deny", other.answer);

        // From the portal's origin without CAMERA granted, the request is held while the runtime
        // permission is asked for.
        chrome.onPermissionRequest(asked);
        assertNull(asked.answer);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 13 carries the camera result: granted grants the held request, denied
        // denies the next one.
        activity.onRequestPermissionsResult(13, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("grant", asked.answer);
        chrome.onPermissionRequest(refused);
        activity.onRequestPermissionsResult(13, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("deny", refused.answer);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once CAMERA is already granted, a request from the portal is granted right away.
        chrome.onPermissionRequest(direct);
        assertEquals("grant", direct.answer);

        // Request code 12 is the notification permission result; when it is granted, the WebView
        // reloads once.
        activity.onRequestPermissionsResult(12, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void notificationPermissionAndSettings() {
        start(null);
        // Before anything has been asked, the state reads "default".
        assertEquals("default", bridge.notifyState());
        bridge.requestNotify();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Once asked and not granted, the state reads "denied", and asking again opens the app's
        // notification settings rather than a second prompt.
        assertEquals("denied", bridge.notifyState());
        bridge.requestNotify();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertEquals("granted", bridge.notifyState());
        // Permission alone is not enough: with notifications turned off at the manager, the state
        // reads "denied" again.
        shadowOf(nm()).setNotificationsEnabled(false);
        assertEquals("denied", bridge.notifyState());
        bridge.requestNotify();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started().getAction());

        bridge.openNotifySettings();
        assertEquals(app.getPackageName(), started().getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // Opens the settings page for one channel, named by its id in EXTRA_CHANNEL_ID.
        bridge.openChannel(Poller.CH_URGENT);
        Intent ch = started();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, ch.getAction());
        assertEquals(Poller.CH_URGENT, ch.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        bridge.openBattery();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started().getAction());
    }

    @Test
    public void savedFileGoesToDownloadRpstAndOpensOrShares() throws Exception {
        start(null);
        // Arguments are name, MIME type and base64 content; the decoded bytes are stored and
        // opened with ACTION_VIEW using the given type.
        assertEquals("ok", bridge.saveFile("doc/1.txt", "text/plain", "aGVsbG8="));
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("hello", new String(app.getContentResolver().openInputStream(view.getData()).readAllBytes()));
        try (Cursor c = app.getContentResolver().query(view.getData(), null, null, null, null)) {
            c.moveToFirst();
            // The slash in the name becomes an underscore, "doc/1.txt" turning into "doc_1.txt",
            // and the file is stored under Download/RPST/.
            assertEquals("doc_1.txt", c.getString(c.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME)));
            assertTrue(c.getString(c.getColumnIndex(MediaStore.Downloads.DATA)).contains("/Download/RPST/"));
        }

        // An empty MIME type becomes application/octet-stream; the started intent is a chooser
        // that wraps the ACTION_SEND.
        assertEquals("ok", bridge.shareFile("a.pdf", "", "aGk="));
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/octet-stream", send.getType());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));

        // A payload that cannot be decoded makes the call return the failure prefix plus a
        // message, instead of "ok".
        assertTrue(bridge.saveFile("x", "text/plain", "A").startsWith("บันทึกไฟล์ไม่สำเร็จ: "));
    }

    @Test
    public void calendarEventAndContactFromJson() {
        start(null);
        // JSON keys title, loc, begin, end and allDay are copied into the extras of a calendar
        // insert intent.
        bridge.addCalendar("{\"title\":\"ประชุม\",\"loc\":\"ห้อง 3\",\"begin\":1000,\"end\":2000,\"allDay\":true}");
        Intent ev = started();
        assertEquals(CalendarContract.Events.CONTENT_URI, ev.getData());
        assertEquals("ประชุม", ev.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals(2000, ev.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertTrue(ev.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
        // JSON keys name, tel, org and title fill a contact insert intent whose type is
        // RawContacts.CONTENT_TYPE.
        bridge.addContact("{\"name\":\"สมชาย\",\"tel\":\"021234567\",\"org\":\"อบจ.\",\"title\":\"ผอ.\"}");
        Intent c = started();
        assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, c.getType());
        assertEquals("021234567", c.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        // Text that is not JSON ends in a toast rather than an exception escaping to the page.
        bridge.addCalendar("not json");
        assertEquals("ไม่พบแอปปฏิทินในเครื่อง", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noticesFetchedByThePage() throws Exception {
        start(null);
        // Takes the poll response the page fetched itself: id 7 is posted, since moves to max, and
        // the record is marked "via":"web".
        bridge.showNotices("{\"ok\":true,\"items\":[{\"id\":7,\"title\":\"t\",\"body\":\"b\"}],\"max\":7}");
        assertNotNull(shadowOf(nm()).getNotification(7));
        assertEquals("7", bridge.since());
        assertEquals("web", new JSONObject(Prefs.lastPoll(app)).getString("via"));
        // ok:false and non-JSON text are both recorded as "error", and since stays at 7 even
        // though max says 9.
        bridge.showNotices("{\"ok\":false,\"max\":9}");
        assertEquals("error", new JSONObject(Prefs.lastPoll(app)).getString("result"));
        bridge.showNotices("<html>");
        assertEquals("error", new JSONObject(Prefs.lastPoll(app)).getString("result"));
        assertEquals("7", bridge.since());
    }

    @Test
    public void testNotifyAndDiagnostics() throws Exception {
        start(null);
        // The test notice is posted with id 900002 on the urgent channel.
        bridge.testNotify();
        Notification n = shadowOf(nm()).getNotification(900002);
        assertEquals(Poller.CH_URGENT, n.getChannelId());
        assertEquals("1.0", bridge.version());
        assertEquals(base, bridge.server());
        // No poll has run in this test, so since is still "0" and the diagnostics' "last" is
        // empty.
        assertEquals("0", bridge.since());
        JSONObject d = new JSONObject(bridge.diag());
        // diag returns JSON; its channels array has two entries, the first at importance 4
        // (IMPORTANCE_HIGH), and it reports SDK 35.
        assertEquals(2, d.getJSONArray("channels").length());
        assertEquals(4, d.getJSONArray("channels").getJSONObject(0).getInt("importance"));
        assertEquals(35, d.getInt("sdk"));
        assertEquals("", d.getString("last"));
    }
}
