/*
 * Hosts one full-screen WebView that loads the page at the address stored through Prefs and links
 * that page to the device. Pages call the Bridge object, exposed as RpstApp, to store the login
 * token, start polling, save or share files, open settings screens and prefill calendar or contact
 * entries. Client keeps links that start with the base address or an internal scheme inside the
 * WebView and sends every other link to openExternal. A failed main-frame load is replaced with a
 * local error page whose buttons call back into Bridge. Chrome handles file choosing, camera
 * capture and camera requests from pages; it shares fileCb, camUri and camReq with
 * onActivityResult and onRequestPermissionsResult, which finish those requests.
 */
package th.go.solsarix.rpst;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONObject;

public class MainActivity extends Activity {

    /**
     * Created in onCreate and used by nearly every method and bridge call, so none of them may run
     * before onCreate has set it.
     */
    private WebView web;
    /**
     * Pending file-chooser callback from Chrome.onShowFileChooser. It is answered once (by
     * onActivityResult, by a newer chooser with null, or with null when no app can start) and then
     * set back to null so it is never answered twice.
     */
    private ValueCallback<Uri[]> fileCb;
    /**
     * A MediaStore entry created before the camera opens. It becomes the chooser result when the
     * camera returns no data, and it is deleted if the user cancels.
     */
    private Uri camUri;             // ไฟล์ที่กำลังถ่ายจากกล้อง
    /**
     * Request codes that tell the results apart: REQ_FILE goes to onActivityResult, REQ_CAM
     * answers camReq, and any other permission result, REQ_PERM included, reloads the page.
     */
    private static final int REQ_FILE = 11;
    private static final int REQ_PERM = 12;   // ขอสิทธิ์ (ที่เก็บ/แจ้งเตือน)
    private static final int REQ_CAM  = 13;   // ขอสิทธิ์กล้องเพื่อแสกน QR (getUserMedia)
    /**
     * Only one getUserMedia request can wait at a time; a newer one denies and replaces this one
     * before the system prompt is shown again.
     */
    private PermissionRequest camReq; // คำขอ getUserMedia ที่รอสิทธิ์กล้อง
    /**
     * Static and volatile so other code in the package can read it without an activity instance.
     * It is true only between onResume and onPause.
     */
    static volatile boolean foreground = false; // แอปอยู่หน้าจอหรือไม่

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // สถานะบาร์ + พื้นหลัง (loading)
        getWindow().setStatusBarColor(0xFF00451F);
        // The WebView is built in code and used as the whole content view; its background colour
        // shows until the first page draws.
        web = new WebView(this);
        web.setBackgroundColor(0xFFF1F5F2);
        setContentView(web);

        // The settings below turn on JavaScript and DOM storage, which the page and the RpstApp
        // bridge need. The user agent gets " RpstApp/" plus the version name, so it ends in "
        // RpstApp/1" when the version lookup fails, and that final string is stored through
        // Prefs.setUa.
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(false);        // ไม่เปิดไฟล์ local (กัน risk)
        s.setAllowContentAccess(true);
        s.setSupportMultipleWindows(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        // เติม version ต่อท้าย UA
        s.setUserAgentString(s.getUserAgentString() + " RpstApp/" + version());
        // เก็บ UA ลง prefs
        Prefs.setUa(this, s.getUserAgentString());

        // รับคุกกี้ (session เว็บ)
        CookieManager.getInstance().setAcceptCookie(true);

        // Makes Bridge available to page scripts as window.RpstApp, including the local error page
        // built in showError, whose buttons call RpstApp.retry and RpstApp.changeServer.
        web.addJavascriptInterface(new Bridge(), "RpstApp");

        // Client decides navigation and error handling; Chrome handles file choosing and camera
        // permission requests.
        web.setWebViewClient(new Client());
        web.setWebChromeClient(new Chrome());

        // ลิงก์ที่เป็น download → เปิดด้วยแอปภายนอก
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String ua, String cd, String mt, long len) {
                // Download links are never fetched inside the app; the URL goes to the same
                // external handler used for foreign links.
                openExternal(url);
            }
        });

        // เตรียมช่องทางแจ้งเตือน + ตั้งงาน poller
        Poller.channels(this);
        // Runs on every onCreate. setToken calls it again after a login, so scheduling here must
        // tolerate repeated calls.
        PollService.schedule(this);

        // path ที่ส่งมากับ intent (ถ้ามี)
        String path = getIntent().getStringExtra("path");
        // The "path" extra is appended to the base as it is. With a base ending in /mobile/ and a
        // path of "#/me", the WebView opens that base followed by #/me. With no extra, it opens
        // the base itself.
        web.loadUrl(Prefs.base(this) + (path == null ? "" : path));
    }

    // กลับมาหน้าจอ → ดึงข่าวล่าสุดทันที (ถ้ามี token)
    @Override
    protected void onResume() {
        super.onResume();
        // Set before polling so anything that checks foreground during this poll sees the app as
        // visible.
        foreground = true;
        // Polls only when a token is stored. Prefs.token is used as a non-null string here and in
        // setToken.
        if (!Prefs.token(this).isEmpty()) PollService.pollNow(this);
    }

    // intent ใหม่ระหว่างแอปเปิดอยู่ → ไป path ที่ส่งมา
    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        String path = i.getStringExtra("path");
        // Unlike onCreate, a null or empty path leaves the current page as it is instead of
        // reloading the base.
        if (path != null && !path.isEmpty()) web.loadUrl(Prefs.base(this) + path);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the web history first and leaves the activity only when there is
        // nothing to go back to.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before the cookies are saved, so once the activity is paused, polling code sees
        // the app as in the background.
        foreground = false;
        saveCookie(); // เก็บคุกกี้ session ทุกครั้งที่ออก
    }

    /** เก็บคุกกี้ session ลง prefs */
    private void saveCookie() {
        CookieManager cm = CookieManager.getInstance();
        // flush writes cookies to storage before they are read back. getCookie returns the Cookie
        // header string for the base address, or null when there is none, in which case the
        // previously stored value stays.
        cm.flush();
        String c = cm.getCookie(Prefs.base(this));
        if (c != null) Prefs.setCookie(this, c);
    }

    /** ชื่อเวอร์ชันของแอปนี้ */
    private String version() {
        // Any failure, including a missing package entry, gives "1", so the user agent and the
        // bridge always get a non-null version string.
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "1"; }
    }

    /** ตัดสินใจลิงก์: ของเว็บเราอยู่ใน WebView / ของภายนอก (Line ฯลฯ) ออกแอปอื่น */
    private boolean route(String url) {
        // Returns false to let the WebView load the URL and true when the link has been handed to
        // another app. The check is a plain prefix test: with a base ending in /mobile/, a link to
        // another path on the same host does not match and opens externally.
        String base = Prefs.base(this);
        if (url.startsWith(base) || url.startsWith("about:") || url.startsWith("javascript:")
                || url.startsWith("data:") || url.startsWith("blob:")) {
            return false; // ให้ WebView จัดการเอง
        }
        openExternal(url);
        return true;
    }

    /** เปิด URL ภายนอก รวมรองรับลิงก์ intent: */
    private void openExternal(String url) {
        try {
            // intent: links are parsed into a real Intent. Adding BROWSABLE and clearing the
            // component and selector makes it resolve by action and data, the way a browser link
            // does, instead of to a class named in the link.
            if (url.startsWith("intent:")) {
                Intent it = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                it.addCategory(Intent.CATEGORY_BROWSABLE);
                it.setComponent(null);
                it.setSelector(null);
                try { startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
                catch (Exception e) {
                    // If no app takes the intent, the browser_fallback_url extra is opened
                    // instead. Without that extra the exception is rethrown to the outer catch,
                    // which shows a toast.
                    String fb = it.getStringExtra("browser_fallback_url");
                    if (fb != null) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fb))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    else throw e;
                }
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } catch (Exception e) {
            // Failures for line: links or URLs containing line.me show the message that LINE was
            // not found; all other failures show the generic "cannot open link" text.
            boolean line = url.startsWith("line:") || url.contains("line.me");
            toast(line ? "ไม่พบแอป LINE" : "เปิดลิงก์ไม่ได้");
        }
    }

    private void toast(String m) {
        // Posted to the UI thread because callers include bridge methods, which run on a WebView
        // background thread.
        runOnUiThread(new Runnable() { public void run() { Toast.makeText(MainActivity.this, m, Toast.LENGTH_LONG).show(); } });
    }

    // ===== หน้า offline / server ไม่ตอบ =====
    private void showError(String why) {
        // The page is built inline. esc is applied to the error text and the base address so that
        // "<" or "&" in them shows as text instead of markup.
        String html = "<!doctype html><meta charset='utf-8'><meta name='viewport' "
            + "content='width=device-width,initial-scale=1'><body style='font-family:sans-serif;"
            + "background:#f1f5f2;margin:0;display:flex;min-height:100vh;align-items:center;"
            + "justify-content:center'><div style='background:#fff;border-radius:18px;"
            + "padding:26px 22px;margin:18px;max-width:420px;box-shadow:0 6px 20px rgba(0,0,0,.08);"
            + "text-align:center'><div style='font-size:42px'>📶</div>"
            + "<h2 style='color:#005a31;margin:8px 0'>เชื่อมต่อเซิร์ฟเวอร์ไม่ได้</h2>"
            + "<p style='color:#475569'>ตรวจสอบอินเทอร์เน็ตแล้วลองใหม่</p>"
            + "<p style='color:#94a3b8;font-size:13px;word-break:break-all'>" + esc(why) + "<br>"
            + esc(Prefs.base(this)) + "</p>"
            + "<button onclick='RpstApp.retry()' style='background:#005a31;color:#fff;border:0;"
            + "border-radius:12px;padding:12px 22px;font-size:16px;margin:4px'>ลองใหม่</button>"
            + "<button onclick='RpstApp.changeServer()' style='background:#e7f3ec;color:#005a31;"
            + "border:0;border-radius:12px;padding:12px 18px;font-size:15px;margin:4px'>เปลี่ยนที่อยู่เซิร์ฟเวอร์</button>"
            + "</div></body>";
        // A null base URL loads this as a standalone document; the retry button later loads the
        // real base again.
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
    private static String esc(String s) {
        if (s == null) return "";
        // "&" is replaced first so the ampersands added for &lt; and &gt; are not escaped a second
        // time. A null value becomes an empty string.
        return s.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;");
    }

    // ===== สร้าง Intent ถ่ายรูปจากกล้อง (เขียนไฟล์เข้าอัลบั้ม Pictures/RPST) =====
    private Intent cameraIntent() {
        // Below Android Q, writing to the shared Pictures store needs storage permission. Without
        // it the request is shown and null is returned, so onShowFileChooser falls back to the
        // picker, and the REQ_PERM result later reloads the page.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERM);
            return null;
        }
        try {
            ContentValues cv = new ContentValues();
            // The millisecond timestamp keeps names from separate captures apart, giving names
            // like rpst_scan_<millis>.jpg.
            cv.put(MediaStore.Images.Media.DISPLAY_NAME, "rpst_scan_" + System.currentTimeMillis() + ".jpg");
            cv.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH exists only from Q on; older versions use the store's default
            // location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                cv.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/RPST");
            // The entry is created empty before capture. If the insert returns null, there is no
            // camera path and the picker is used.
            camUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            if (camUri == null) return null;
            Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            it.putExtra(MediaStore.EXTRA_OUTPUT, camUri);
            // These grants let the camera app write the photo into this app's MediaStore URI.
            it.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return it;
        } catch (Exception e) { camUri = null; return null; }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        // Results for other request codes, or results that arrive with no pending callback, are
        // ignored.
        if (req == REQ_FILE && fileCb != null) {
            Uri[] out = null;
            if (res == RESULT_OK) {
                // Order of precedence: multi-select ClipData, then a single data URI, then the
                // camera entry. A camera that writes to EXTRA_OUTPUT may return no data, so camUri
                // is the last case.
                if (data != null && data.getClipData() != null) {   // เช็ค data != null กัน crash
                    ClipData cd = data.getClipData();
                    out = new Uri[cd.getItemCount()];
                    for (int i = 0; i < out.length; i++) out[i] = cd.getItemAt(i).getUri();
                } else if (data != null && data.getData() != null) {
                    out = new Uri[]{ data.getData() };
                } else if (camUri != null) {
                    out = new Uri[]{ camUri }; // ถ่ายจากกล้อง
                }
            } else if (camUri != null) {             // ยกเลิก → ลบไฟล์ที่สร้างไว้
                try { getContentResolver().delete(camUri, null, null); } catch (Exception ignore) {}
            }
            // A null result tells the page nothing was chosen. Both fields are then cleared so the
            // next chooser starts fresh.
            fileCb.onReceiveValue(out);
            fileCb = null;
            camUri = null;
        }
    }

    // ผลการขอสิทธิ์
    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] res) {
        super.onRequestPermissionsResult(req, perms, res);
        if (req == REQ_CAM) {
            // ตอบคำขอ getUserMedia ที่รอสิทธิ์กล้อง (แสกน QR)
            if (camReq != null) {
                // Only one permission is requested under REQ_CAM, so only the first result is
                // checked. An empty result array counts as a denial.
                if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED)
                    camReq.grant(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                else {
                    camReq.deny();
                    toast("ไม่ได้อนุญาตกล้อง — ใช้ \"ถ่ายภาพ QR แทน\" หรือเปิดสิทธิ์กล้องในการตั้งค่าแอป");
                }
                camReq = null;
            }
        } else {
            // Other results (storage or notification prompts) reload the page so it can read the
            // new state; for saves, the user is told to press download again.
            web.reload(); // สิทธิ์อื่น (REQ_PERM) → reload
        }
    }

    // ===== สะพาน JS ↔ แอป ===== (เรียกจาก JS เว็บ)
    public class Bridge {
        @JavascriptInterface
        public String version() { return MainActivity.this.version(); }

        @JavascriptInterface
        public String server() { return Prefs.base(MainActivity.this); }

        @JavascriptInterface
        public void setToken(String t) {
            // Compared before storing, with a null token treated as "", so a change means a
            // different non-empty token or a logout.
            boolean changed = !Prefs.token(MainActivity.this).equals(t == null ? "" : t);
            Prefs.setToken(MainActivity.this, t);
            // ล็อกอินใหม่/เปลี่ยนคน → ตั้งรอบดึงข่าว + เก็บคุกกี้ session ตาม user ใหม่ แล้วดึงเลย
            if (t != null && !t.isEmpty()) {
                // Scheduling runs on every non-empty token. Saving cookies and polling now run
                // only when the token changed, for example after logging in as another user.
                PollService.schedule(MainActivity.this);
                if (changed) { saveCookie(); PollService.pollNow(MainActivity.this); }
            }
        }

        @JavascriptInterface
        public String notifyState() { return MainActivity.this.notifyState(); }

        @JavascriptInterface
        public void requestNotify() {
            runOnUiThread(new Runnable() { public void run() {
                // On Android 13 and later without the permission: if the user was asked before and
                // the system will not show the prompt again, the settings screen opens. Otherwise
                // the asked flag is set and the system prompt appears, and its REQ_PERM result
                // reloads the page.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && checkSelfPermission(PERM_NOTIFY) != PackageManager.PERMISSION_GRANTED) {
                    // ถูก "ไม่อนุญาต" จนระบบไม่ถามแล้ว → เปิดหน้าตั้งค่าให้กดเปิดเอง
                    if (Prefs.asked(MainActivity.this)
                            && !shouldShowRequestPermissionRationale(PERM_NOTIFY)) {
                        openNotifySettings();
                    } else {
                        Prefs.setAsked(MainActivity.this);
                        requestPermissions(new String[]{PERM_NOTIFY}, REQ_PERM);
                    }
                } else if (!"granted".equals(MainActivity.this.notifyState())) {
                    // Reached below Android 13, or when the permission is granted but
                    // notifications are turned off for the app.
                    openNotifySettings(); // แจ้งเตือนถูกปิดไว้ → เปิดหน้าตั้งค่า
                }
            } });
        }

        @JavascriptInterface
        public void openNotifySettings() {
            runOnUiThread(new Runnable() { public void run() { MainActivity.this.openNotifySettings(); } });
        }

        // เปิดหน้าตั้งค่าช่องแจ้งเตือน (channel) ตาม id
        @JavascriptInterface
        public void openChannel(final String id) {
            runOnUiThread(new Runnable() { public void run() {
                // Opens the settings for a single notification channel by id. If that screen
                // cannot be started, the app-wide notification settings open instead.
                try { Intent i = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
                      i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                      i.putExtra(Settings.EXTRA_CHANNEL_ID, id);
                      startActivity(i);
                } catch (Exception e) { MainActivity.this.openNotifySettings(); }
            } });
        }

        @JavascriptInterface
        public void openBattery() {
            runOnUiThread(new Runnable() { public void run() {
                // Opens the battery optimisation list. If that fails, the app's details page in
                // system settings opens.
                try { startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)); }
                catch (Exception e) { startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()))); }
            } });
        }

        @JavascriptInterface
        public void pollNow() { PollService.pollNow(MainActivity.this); }

        @JavascriptInterface
        public String since() { return String.valueOf(Prefs.since(MainActivity.this)); }

        @JavascriptInterface
        public void showNotices(String json) { Poller.fromWeb(MainActivity.this, json); }
        @JavascriptInterface
        public String diag() { return Poller.diag(MainActivity.this); }

        @JavascriptInterface
        public void testNotify() {
            // Uses the fixed id 900002 and the page target "#/me".
            Poller.show(MainActivity.this, 900002, "🔔 ทดสอบการแจ้งเตือน",
                "แอปพร้อมแจ้งเตือนหนังสือเข้าใหม่และประกาศของหน่วยบริการแล้ว", "#/me", true, false);
        }

        // server ไม่ตอบ → เปลี่ยนที่อยู่เพจ
        @JavascriptInterface
        public void changeServer() { runOnUiThread(new Runnable() { public void run() { serverDialog(); } }); }

        // server ไม่ตอบ → ลองใหม่ (โหลดหน้าแรก)
        @JavascriptInterface
        public void retry() {
            // Loads the base address, not the URL that failed, so a failing deep link is not
            // retried.
            runOnUiThread(new Runnable() { public void run() { web.loadUrl(Prefs.base(MainActivity.this)); } });
        }

        // เซฟไฟล์ลง Download/RPST แบบ public + ขอสิทธิ์ถ้าจำเป็น + แจ้ง + เปิดอ่าน
        @JavascriptInterface
        public String saveFile(String name, String mime, String b64) {
            // Both save and share return save's status text to JavaScript: "ok" or a Thai error
            // message the page can show.
            return save(name, mime, b64, false);
        }
        // ดาวน์โหลดแล้ว "แชร์ออก" → เลือกไป LINE/แกลเลอรี/อีเมล ฯลฯ ได้ทันที
        @JavascriptInterface
        public String shareFile(String name, String mime, String b64) {
            return save(name, mime, b64, true);
        }

        // เพิ่มนัด/งานลงปฏิทินของเครื่อง (Intent เข้าแอป Calendar → กดบันทึกได้เอง)
        @JavascriptInterface
        public void addCalendar(final String json) {
            // Both this and addContact start an activity, so they run on the UI thread and report
            // failures through toast.
            runOnUiThread(new Runnable() { public void run() { MainActivity.this.addCalendar(json); } });
        }
        // เพิ่มสมุดโทรศัพท์ (ชื่อ/เบอร์/ตำแหน่งบริษัท)
        @JavascriptInterface
        public void addContact(final String json) {
            runOnUiThread(new Runnable() { public void run() { MainActivity.this.addContact(json); } });
        }
    }

    /**
     * Notification permission name, held as a string and used by notifyState and requestNotify.
     */
    private static final String PERM_NOTIFY = "android.permission.POST_NOTIFICATIONS";

    private String notifyState() {
        // On Android 13 and later without the permission, the result depends only on whether the
        // user was asked before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(PERM_NOTIFY) != PackageManager.PERMISSION_GRANTED) {
            // เคยถามแล้ว → denied, ยังไม่เคยถาม → default
            return Prefs.asked(this) ? "denied" : "default";
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        boolean enabled = true;
        // Reads areNotificationsEnabled by reflection. If the call fails, enabled stays true, so
        // only a null manager or a false result gives "denied".
        try { enabled = (Boolean) NotificationManager.class.getMethod("areNotificationsEnabled").invoke(nm); } catch (Exception ignore) {}
        return (nm != null && enabled) ? "granted" : "denied";
    }

    // เปิดหน้าตั้งค่า "การแจ้งเตือน" ของแอปนี้
    private void openNotifySettings() {
        try {
            // Besides the standard package extra, the two literal keys carry the package and uid
            // for settings screens that read those names. If the screen cannot be started, the app
            // details page opens.
            Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            i.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            i.putExtra("app_package", getPackageName());
            i.putExtra("app_uid", getApplicationInfo().uid);
            startActivity(i);
        } catch (Exception e) {
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
        }
    }

    // ===== กรอก/เปลี่ยนที่อยู่เพจเว็บเอง (ใส่โฟลเดอร์หรือเว็บไซต์อะไรก็ได้) =====
    private void serverDialog() {
        final EditText inp = new EditText(this);
        inp.setSingleLine();
        inp.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        inp.setText(Prefs.base(this));
        // 20 dp in pixels: at density 2.0 this is 40 px on the sides and 20 px on the top and
        // bottom.
        int p = (int)(20 * getResources().getDisplayMetrics().density);
        inp.setPadding(p, p/2, p, p/2);
        new AlertDialog.Builder(this)
            .setTitle("ที่อยู่เซิร์ฟเวอร์")
            .setMessage("ที่อยู่หน้าแอปบนเว็บไซต์ เช่น https://เว็บไซต์/mobile/")
            .setView(inp)
            .setPositiveButton("บันทึก", new DialogInterface.OnClickListener() {
                // The neutral button skips the text field and applies Prefs.DEFAULT_BASE through
                // the same normalisation.
                public void onClick(DialogInterface d, int w) { setServer(inp.getText().toString()); }
            })
            .setNeutralButton("ค่าเริ่มต้น", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int w) { setServer(Prefs.DEFAULT_BASE); }
            })
            .setNegativeButton("ยกเลิก", null)
            .show();
    }

    private void setServer(String input) {
        String u = input.trim();
        // Blank input is ignored, and the stored base stays as it was.
        if (u.isEmpty()) return;
        if (!u.contains("://")) u = "https://" + u;
        if (!u.endsWith("/")) {
            u += u.endsWith("/mobile") ? "/" : (u.matches("https?://[^/]+") ? "/mobile/" : "/");
        }
        Prefs.setBase(this, u);
        // History is cleared so Back cannot return to pages from the previous server.
        web.clearHistory();
        web.loadUrl(u);
    }

    @SuppressWarnings("deprecation")
    private String save(String name, String mime, String b64, final boolean share) {
        try {
            // Malformed Base64 throws here; the catch at the end turns any throwable into a "save
            // failed" message that includes its text.
            byte[] bytes = Base64.decode(b64, Base64.DEFAULT);
            if (name == null || name.isEmpty()) name = "file";
            // Characters not allowed in file names become "_", so "a/b:c.pdf" becomes "a_b_c.pdf".
            // An empty or null name becomes "file".
            name = name.replaceAll("[\\\\/:*?\"<>|]", "_");
            final String m = (mime == null || mime.isEmpty()) ? "application/octet-stream" : mime;
            Uri uri;
            // From Q on, the file goes into MediaStore Downloads under Download/RPST and needs no
            // storage permission. If the write fails, the empty entry is deleted before the error
            // is rethrown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues cv = new ContentValues();
                cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
                cv.put(MediaStore.Downloads.MIME_TYPE, m);
                cv.put(MediaStore.Downloads.RELATIVE_PATH, "Download/RPST");
                uri = getContentResolver().insert(
                        MediaStore.Downloads.getContentUri("external"), cv);
                if (uri == null) return "บันทึกไฟล์ไม่ได้";
                try (OutputStream os = getContentResolver().openOutputStream(uri)) { os.write(bytes); }
                catch (Exception e) { getContentResolver().delete(uri, null, null); throw e; }
            } else {
                // Before Q, a missing permission triggers the prompt on the UI thread and returns
                // at once, asking the user to download again; nothing is written.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    runOnUiThread(new Runnable() { public void run() {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_PERM); } });
                    return "กรุณาอนุญาตการเข้าถึงไฟล์ แล้วกดดาวน์โหลดอีกครั้ง";
                }
                File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "RPST");
                dir.mkdirs();
                File f = new File(dir, name);
                int i = 1;
                // Existing names get a counter prefix: if doc.pdf exists, 1_doc.pdf is tried, then
                // 2_doc.pdf, and so on.
                while (f.exists()) { f = new File(dir, (i++) + "_" + name); }
                try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(bytes); }
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // Registers the written file with DownloadManager so it shows in Downloads with a
                // notification and returns a content URI that other apps can open.
                long id = dm.addCompletedDownload(f.getName(), "หนังสืออิเล็กทรอนิกส์", true,
                        m, f.getAbsolutePath(), f.length(), true);
                uri = dm.getUriForDownloadedFile(id);
            }
            final String fn = name;
            final Uri fu = uri;
            // The viewer or chooser opens on the UI thread, while "ok" is returned at once without
            // waiting for it.
            runOnUiThread(new Runnable() { public void run() {
                Intent in = share
                    // ดาวน์โหลดเสร็จ+กดแชร์ → เปิดหน้าเลือกเป้าหมาย (LINE/คลาวด์/ฯลฯ) ทันที
                    ? Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(m)
                        .putExtra(Intent.EXTRA_STREAM, fu)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "แชร์ไฟล์")
                    : new Intent(Intent.ACTION_VIEW).setDataAndType(fu, m)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (!share)
                    Toast.makeText(MainActivity.this, "บันทึกแล้ว: Download/RPST/" + fn, Toast.LENGTH_LONG).show();
                // If no viewer exists after a plain save, nothing more is shown, since the saved
                // toast already appeared. Only a failed share shows its own message.
                try { startActivity(in); }
                catch (Exception e) { if (share) Toast.makeText(MainActivity.this, "ไม่พบแอปสำหรับแชร์", Toast.LENGTH_LONG).show(); }
            } });
            return "ok";
        } catch (Throwable t) { return "บันทึกไฟล์ไม่สำเร็จ: " + t.getMessage(); }
    }

    // ===== เปิดหน้ายืนยันเพิ่มนัด/งานลงปฏิทินของเครื่อง (ผู้ใช้กดบันทึกเอง) =====
    private void addCalendar(String json) {
        try {
            // Missing keys fall back to the optX defaults: "" for text, 0 for times, false for
            // allDay. begin and end are epoch milliseconds, as CalendarContract expects. Invalid
            // JSON ends in the same "no calendar app" toast.
            JSONObject o = new JSONObject(json);
            Intent it = new Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, o.optString("title"))
                .putExtra(CalendarContract.Events.EVENT_LOCATION, o.optString("loc"))
                .putExtra(CalendarContract.Events.DESCRIPTION, o.optString("desc"))
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, o.optLong("begin"))
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, o.optLong("end"))
                .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, o.optBoolean("allDay"));
            startActivity(it);
        } catch (Exception e) { toast("ไม่พบแอปปฏิทินในเครื่อง"); }
    }

    // ===== เปิดหน้าเพิ่มสมุดโทรศัพท์ (ชื่อ/เบอร์/ตำแหน่ง) =====
    private void addContact(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // Prefills the system "new contact" screen with one work phone number; missing keys
            // give empty strings, and the user still saves the contact.
            Intent it = new Intent(Intent.ACTION_INSERT)
                .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                .putExtra(ContactsContract.Intents.Insert.NAME, o.optString("name"))
                .putExtra(ContactsContract.Intents.Insert.PHONE, o.optString("tel"))
                .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                .putExtra(ContactsContract.Intents.Insert.COMPANY, o.optString("org"))
                .putExtra(ContactsContract.Intents.Insert.JOB_TITLE, o.optString("title"));
            startActivity(it);
        } catch (Exception e) { toast("ไม่พบแอปรายชื่อติดต่อในเครื่อง"); }
    }

    // ===== WebViewClient =====
    private class Client extends WebViewClient {
        /**
         * Every link the page follows passes through route.
         */
        public boolean shouldOverrideUrlLoading(WebView v, String url) { return route(url); }
        /**
         * Cookies are saved after every finished page, not only on pause, so a session set during
         * a login is stored at once.
         */
        public void onPageFinished(WebView v, String url) { saveCookie(); }
        public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
            // Only main-frame failures replace the page; failed images or scripts leave it as it
            // is.
            if (r.isForMainFrame()) showError(String.valueOf(e.getDescription()));
        }
    }

    // ===== WebChromeClient (ไฟล์/กล้อง) =====
    private class Chrome extends WebChromeClient {

        // เลือกไฟล์ / ถ่ายรูปจากกล้อง
        @Override
        public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> cb, FileChooserParams p) {
            // A chooser already waiting is answered with null first, because every callback must
            // be answered before a new one replaces it.
            if (fileCb != null) fileCb.onReceiveValue(null);
            fileCb = cb;
            camUri = null;

            // รับเฉพาะรูป + ขอถ่ายจากกล้อง → เปิดกล้อง; ไม่งั้นเปิดหน้าเลือกไฟล์
            String[] acc = p.getAcceptTypes();
            // Counts as image only when every accept type starts with "image/". A null or empty
            // list, or a list such as ["image/png", ".pdf"], is treated as any file.
            boolean image = acc != null && acc.length > 0;
            if (image) {
                for (String a : acc) {
                    if (a == null || !a.trim().startsWith("image/")) { image = false; break; }
                }
            }
            Intent in = (p.isCaptureEnabled() && image) ? cameraIntent() : null;
            if (in == null) {
                in = new Intent(Intent.ACTION_GET_CONTENT);
                in.addCategory(Intent.CATEGORY_OPENABLE);
                in.setType(image ? "image/*" : "*/*");
                if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE)
                    in.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            try {
                // If no app can handle the intent, the page gets null and fileCb is cleared, so
                // the page is not left waiting.
                startActivityForResult(in, REQ_FILE);
            } catch (Exception e) {
                fileCb = null;
                cb.onReceiveValue(null);
                toast("ไม่พบแอปสำหรับเลือกไฟล์/กล้อง");
            }
            // Returning true tells the WebView this chooser is handled here and its callback will
            // be answered.
            return true;
        }

        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            runOnUiThread(new Runnable() { public void run() {
                String[] res = request.getResources();
                boolean cam = false;
                for (String r : res) if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) cam = true;
                String origin = request.getOrigin().toString();
                String base = Prefs.base(MainActivity.this).replaceAll("^(https?://[^/]+).*$", "$1");
                boolean ok = cam && origin.startsWith(base);
                if (!ok) { request.deny(); return; }
                if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[]{ PermissionRequest.RESOURCE_VIDEO_CAPTURE });
                } else {
                    // If the app lacks the camera permission, the request is kept until
                    // onRequestPermissionsResult answers it, and any older waiting request is
                    // denied first.
                    if (camReq != null) camReq.deny();
                    camReq = request;
                    requestPermissions(new String[]{ Manifest.permission.CAMERA }, REQ_CAM);
                }
            } });
        }
    }
}
