/*
 * A stand-in for the app's back office web server (https://www.ticketing-host.example/api/android/...),
 * used by the tests and by the README's start command. It answers login and updates from its data file
 * (system property backoffice.data, e.g. stubs/backoffice/backoffice.json) and keeps in memory what the
 * app uploads, giving each item its own id. It listens over HTTPS on port 443 of the address the
 * JVM finds for the host name through -Djdk.net.hosts.file=stubs/backoffice/hosts (127.0.0.1), with
 * the key in backoffice.p12 (system property javax.net.ssl.trustStore), which the client JVM also
 * trusts.
 */
package backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers HTTPS requests for paths under /api/android/: each request's form body and query string
 * are parsed, then answer() picks the reply by the file name after that prefix, under this
 * object's lock. Login and updates are read from the accounts and sites in the data file, and the
 * next PCN number is one past the highest this user has uploaded. Uploads get ids from per-kind
 * counters, and PCNs start at 5001. Notes, observed times, drive-offs and photos are refused
 * unless their PCN id is one already held, so pcns.php must come first. Unknown names get 404,
 * other exceptions 500, and bad JSON a 200 failure.
 */
public class BackOffice {
    private static BackOffice running;

    /** What the app has sent, in arrival order, each with the server's own "id" added. */
    public final List<JSONObject> pcns = list(), notes = list(), photos = list(), gps = list(),
            observed = list(), driveoffs = list(), technical = list();

    private final JSONObject data;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private int nextPcn = 5001, nextNote = 1, nextPhoto = 1, nextGps = 1, nextObserved = 1,
            nextDriveOff = 1, nextTechnical = 1;

    /** Starts the server unless one started by this JVM is already running; returns the running one. */
    public static synchronized BackOffice start() {
        if (running == null) {
            try {
                running = new BackOffice();
            } catch (Exception e) {
                throw new RuntimeException("Back office stand-in did not start: " + e, e);
            }
        }
        return running;
    }

    /** Stops it; a later start() makes a new one with fresh stored lists. */
    public synchronized void stop() {
        server.stop(0);
        executor.shutdownNow();
        synchronized (BackOffice.class) {
            if (running == this) running = null;
        }
    }

    private BackOffice() throws Exception {
        data = new JSONObject(Files.readString(Path.of(System.getProperty("backoffice.data")),
                StandardCharsets.UTF_8));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("www.ticketing-host.example"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Answers one request; the lists change only here, under this object's lock. */
    private void handle(HttpExchange ex) {
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getPath();
            String name = path.startsWith("/api/android/") ? path.substring(13) : "";
            JSONObject reply;
            int code = 200;
            try {
                synchronized (this) {
                    reply = answer(name, body, parse(ex.getRequestURI().getRawQuery()));
                }
                if (reply == null) {
                    code = 404;
                    reply = fail("Not found");
                }
            } catch (JSONException e) { // what the app sent does not parse
                reply = fail("Bad JSON: " + e.getMessage());
            } catch (Exception e) {
                code = 500;
                reply = fail(String.valueOf(e));
            }
            byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, out.length);
            ex.getResponseBody().write(out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    /** The reply for one request, or null for an unknown address; JSONException when a JSON value doesn't parse. */
    private JSONObject answer(String name, byte[] body, Map<String, String> query) throws JSONException {
        Map<String, String> form = parse(new String(body, StandardCharsets.UTF_8));
        switch (name) {
            case "login.php": {
                JSONObject a = account("username", form.get("username"), form.get("clientid"));
                if (a == null || !a.optString("password").equals(form.get("password")))
                    return fail("Invalid username or password");
                return ok().put("error", "").put("user", new JSONObject(a, new String[] {"userid", "username",
                        "name", "clientid", "clientname", "printer_user", "printer"}));
            }
            case "updates.php": {
                JSONObject a = account("userid", form.get("userid"), form.get("clientid"));
                if (a == null) return fail("Unknown user");
                JSONArray sites = new JSONArray(), contraventions = new JSONArray();
                JSONArray ids = a.optJSONArray("sites");
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    JSONObject s = site(ids.optLong(i));
                    if (s == null) continue;
                    sites.put(new JSONObject(s, new String[] {"siteid", "sitename", "pcn_by_post", "warnings",
                            "camera"}));
                    JSONArray cs = s.optJSONArray("contraventions");
                    for (int j = 0; cs != null && j < cs.length(); j++)
                        contraventions.put(new JSONObject().put("siteid", s.get("siteid"))
                                .put("contravention", cs.getString(j)));
                }
                JSONObject reply = ok().put("error", "").put("sites", sites).put("contraventions", contraventions);
                JSONObject range = a.optJSONObject("pcnrange");
                if (range != null) {
                    long next = range.getLong("start");
                    for (JSONObject p : pcns)
                        if (num(p.opt("userid")) == a.getLong("userid"))
                            next = Math.max(next, num(p.opt("pcnnumber")) + 1);
                    reply.put("pcnrange", new JSONObject().put("next", next).put("end", range.getLong("end")));
                }
                return reply;
            }
            case "pcns.php": {
                JSONObject pcn = new JSONObject(form.getOrDefault("pcn", ""));
                pcns.add(pcn.put("id", nextPcn));
                return ok().put("pcnid", nextPcn++);
            }
            case "notes.php": {
                JSONObject note = new JSONObject(form.getOrDefault("note", ""));
                if (!held(note.opt("pcnid"))) return fail("Unknown PCN");
                notes.add(note.put("id", nextNote));
                return ok().put("noteid", nextNote++);
            }
            case "gps.php": {
                gps.add(new JSONObject(form.getOrDefault("gps", "")).put("id", nextGps));
                return ok().put("gpsid", nextGps++);
            }
            case "observed.php": {
                if (!held(form.get("dbid"))) return fail("Unknown PCN");
                observed.add(new JSONObject().put("pcnid", num(form.get("dbid")))
                        .put("observed", form.getOrDefault("obf", ""))
                        .put("observed_last", form.getOrDefault("obt", "")).put("id", nextObserved));
                return ok().put("observedid", nextObserved++);
            }
            case "drive.off.php": {
                if (!held(form.get("pcn"))) return fail("Unknown PCN");
                driveoffs.add(new JSONObject().put("pcnid", num(form.get("pcn"))).put("id", nextDriveOff++));
                return ok();
            }
            case "photos.php": {
                if (!held(query.get("pcn"))) return fail("Unknown PCN");
                if (body.length == 0) return fail("Empty photo");
                photos.add(new JSONObject().put("pcnid", num(query.get("pcn")))
                        .put("name", query.getOrDefault("name", "")).put("entered", query.getOrDefault("entered", ""))
                        .put("size", body.length).put("id", nextPhoto));
                return ok().put("photoid", nextPhoto++);
            }
            case "technical.php": {
                JSONArray rows = new JSONArray(form.getOrDefault("technical", ""));
                String userid = form.getOrDefault("userid", "");
                technical.add(new JSONObject().put("userid", num(userid) >= 0 ? (Object) num(userid) : userid)
                        .put("rows", rows).put("id", nextTechnical++));
                return ok().put("count", rows.length());
            }
            default:
                return null;
        }
    }

    /** The account whose field (username or userid) and clientid match, or null. */
    private JSONObject account(String field, String value, String clientid) {
        JSONArray accounts = data.optJSONArray("accounts");
        for (int i = 0; value != null && accounts != null && i < accounts.length(); i++) {
            JSONObject a = accounts.optJSONObject(i);
            boolean match = field.equals("userid") ? num(value) == a.optLong("userid", -2)
                    : value.equals(a.optString(field));
            if (match && num(clientid) == a.optLong("clientid", -2)) return a;
        }
        return null;
    }

    private JSONObject site(long siteid) {
        JSONArray sites = data.optJSONArray("sites");
        for (int i = 0; sites != null && i < sites.length(); i++)
            if (sites.optJSONObject(i).optLong("siteid", -2) == siteid) return sites.optJSONObject(i);
        return null;
    }

    /** Whether a PCN with this server id is held. */
    private boolean held(Object pcnid) {
        long id = num(pcnid);
        for (JSONObject p : pcns) if (p.optLong("id") == id) return true;
        return false;
    }

    /** A whole number from a number or text, or -1. */
    private static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return Long.parseLong(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Parses a form body or query string as PHP would (later names win). */
    private static Map<String, String> parse(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null) return map;
        for (String part : s.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            map.put(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", 1);
    }

    private static JSONObject fail(String error) throws JSONException {
        return new JSONObject().put("status", -1).put("error", error);
    }

    private static List<JSONObject> list() {
        return Collections.synchronizedList(new ArrayList<>());
    }
}
