/*
 * Stand-in for the RPST web portal, which can't be had here. A small HTTP server on 127.0.0.1
 * that serves, under BASE_PATH, the poll API the app calls (GET api.php?a=poll&since=N with the
 * X-App-Token header) and a plain page for any other path the WebView loads. It knows one token
 * and holds the notices of a JSON file ([{"id","title","body","path","urgent","silent"}, ...]),
 * read at start. Given a cookie name, it also stands in for the bot-challenge page a hosting front
 * puts before the API: a request without that cookie gets the challenge script instead of JSON.
 * Each request's path and headers are logged. Needs org.json (android-all) on the class path.
 * Run: java portal.Portal PORT TOKEN NOTICES.json [COOKIE]   (base http://127.0.0.1:PORT/pao/mobile/)
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Portal {
    public static final String BASE_PATH = "/pao/mobile/";

    private final HttpServer server;
    private final String token;
    private final JSONArray notices;
    private final String challengeCookie;

    private Portal(int port, String token, File notices, String challengeCookie) throws IOException, JSONException {
        this.token = token;
        this.notices = new JSONArray(new String(Files.readAllBytes(notices.toPath()), StandardCharsets.UTF_8));
        this.challengeCookie = challengeCookie;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts the portal on the port (0 picks a free one); challengeCookie may be null. */
    public static Portal start(int port, String token, File notices, String challengeCookie) throws IOException, JSONException {
        return new Portal(port, token, notices, challengeCookie);
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE_PATH;
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        try { answer(ex); } catch (JSONException e) { throw new IOException(e); }
    }

    private void answer(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        System.out.println("portal: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + ex.getRequestHeaders().entrySet());
        if (!path.startsWith(BASE_PATH)) {
            reply(ex, 404, "text/html", "<!doctype html><title>404</title><h1>Not Found</h1>");
        } else if (!path.equals(BASE_PATH + "api.php") || !("&" + query + "&").contains("&a=poll&")) {
            reply(ex, 200, "text/html", "<!doctype html><meta charset='utf-8'><title>RPST</title><p>" + path);
        } else if (challengeCookie != null && !String.valueOf(ex.getRequestHeaders().getFirst("Cookie"))
                .matches("(.*; )?" + challengeCookie + "=.*")) {
            reply(ex, 200, "text/html", "<html><body><script src=\"/aes.js\"></script><script>"
                    + "document.cookie=\"" + challengeCookie + "=\"+toHex(slowAES.decrypt(c,2,a,b));"
                    + "location.reload();</script></body></html>");
        } else if (token.isEmpty() || !token.equals(ex.getRequestHeaders().getFirst("X-App-Token"))) {
            reply(ex, 401, "application/json", new JSONObject().put("reason", "login")
                    .put("msg", "Session expired, please sign in again").toString());
        } else {
            long since = 0;
            for (String kv : query.split("&")) if (kv.startsWith("since=")) since = Long.parseLong(kv.substring(6));
            JSONArray items = new JSONArray();
            long max = 0;
            for (int i = 0; i < notices.length(); i++) {
                JSONObject n = notices.getJSONObject(i);
                max = Math.max(max, n.getLong("id"));
                if (n.getLong("id") > since) items.put(n);
            }
            reply(ex, 200, "application/json", new JSONObject().put("ok", true).put("items", items)
                    .put("max", max).toString());
        }
    }

    private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    public static void main(String[] a) throws IOException, JSONException {
        Portal p = start(Integer.parseInt(a[0]), a[1], new File(a[2]), a.length > 3 ? a[3] : null);
        System.out.println("portal: serving " + p.base());
    }
}
