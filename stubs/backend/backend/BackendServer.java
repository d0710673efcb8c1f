// Replacement of the app's backend for local runs and tests: core (HTTP server, routing, store, OTPs, images).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Answers the app's form POSTs on the last path segment (e.g. {@code p_user_login.php}) and serves
 * the images it hands out under {@code /images/}. Every answer is HTTP 200 text; failures are the
 * marker strings the app looks for ("NoData", "Failure"...).
 */
public class BackendServer {

    /** The configured API key; a request with another datakey gets "NoData". */
    public static String datakey = System.getProperty("backend.datakey", "local-dev-key");
    private static final Map<Integer, BackendServer> running = new HashMap<>();
    static final SecureRandom random = new SecureRandom();

    interface Endpoint {
        String call(Map<String, String> p) throws Exception;
    }

    final String base;
    final Map<String, Endpoint> routes = new HashMap<>();
    private final HttpServer server;
    JSONObject db;
    final Map<String, byte[]> images = new HashMap<>();
    final Map<String, Integer> ratings = new HashMap<>();
    final Set<String> favs = new HashSet<>(), reads = new HashSet<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, Long> otpExpiry = new HashMap<>();

    /** Starts the server on the port, or returns the one already running there. */
    public static synchronized BackendServer start(int port) throws IOException {
        BackendServer b = running.get(port);
        if (b == null) {
            b = new BackendServer(port);
            running.put(port, b);
        }
        return b;
    }

    private BackendServer(int port) throws IOException {
        base = "http://localhost:" + port + "/";
        Users.install(this);
        Catalogue.install(this);
        Members.install(this);
        reset();
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    public void stop() {
        synchronized (BackendServer.class) {
            running.values().remove(this);
        }
        server.stop(0);
    }

    /** Reloads the seed data and forgets everything stored since (users, OTPs, uploads...). */
    public synchronized void reset() throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(System.getProperty("backend.seed", "stubs/backend/seed.json"))), StandardCharsets.UTF_8);
        try {
            db = new JSONObject(text.replace("{base}", base));
            for (JSONObject u : rows("members")) {
                u.put("UserNAme", s(u, "MobileNo"));
                u.put("contactmail", u.optString("contactmail", s(u, "Mail")));
                u.put("IsActive", u.optString("IsActive", "1"));
                u.put("Points", u.optString("Points", "0"));
                u.put("CountyCode", "AE");
                u.put("Country", "UAE");
            }
            ratings.clear();
            JSONObject r = db.getJSONObject("ratings");
            for (Iterator<String> k = r.keys(); k.hasNext(); ) {
                String key = k.next();
                ratings.put(key, r.getInt(key));
            }
            favs.clear();
            reads.clear();
            for (int i = 0; i < db.getJSONArray("favs").length(); i++) favs.add(db.getJSONArray("favs").getString(i));
            for (int i = 0; i < db.getJSONArray("reads").length(); i++) reads.add(db.getJSONArray("reads").getString(i));
        } catch (Exception e) {
            throw new IOException(e);
        }
        images.clear();
        otps.clear();
        otpExpiry.clear();
    }

    /** The last OTP issued for a msisdn (sign-up, e-mail change or PIN reset), or null. */
    public synchronized String lastOtp(String msisdn) {
        return otps.get(msisdn);
    }

    /** The stored record of a member found by UserID, msisdn or e-mail (live, for checks), or null. */
    public synchronized JSONObject member(String key) {
        return user(key);
    }

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] out;
        String type = "text/plain; charset=utf-8";
        synchronized (this) {
            if (path.startsWith("/images/")) {
                String name = path.substring(8);
                out = images.containsKey(name) ? images.get(name) : png(name);
                type = images.containsKey(name) ? "image/jpeg" : "image/png";
            } else {
                out = answer(path.substring(path.lastIndexOf('/') + 1), form(ex)).getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String endpoint, Map<String, String> p) {
        Endpoint e = routes.get(endpoint);
        if (e == null || !datakey.equals(p.get("datakey"))) return "NoData";
        try {
            return e.call(p);
        } catch (Exception x) {
            x.printStackTrace();
            return "NoData";
        }
    }

    /** Form fields of a urlencoded body (Volley ends it with '&'); missing fields read as "". */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = new HashMap<String, String>() {
            @Override
            public String get(Object k) {
                return getOrDefault(k, "");
            }
        };
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return p;
    }

    // ---- store helpers shared by the endpoint classes ----

    static String s(JSONObject o, String key) {
        return o == null ? "" : o.optString(key, "");
    }

    public List<JSONObject> rows(String name) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = db.optJSONArray(name);
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.optJSONObject(i));
        return list;
    }

    /** A member by UserID, msisdn (UserNAme) or e-mail: callers send any of these as "user". */
    JSONObject user(String key) {
        for (JSONObject u : rows("members")) {
            if (!key.isEmpty() && (key.equals(s(u, "UserID")) || key.equals(s(u, "MobileNo")) || key.equalsIgnoreCase(s(u, "Mail")))) return u;
        }
        return null;
    }

    /** {"result":[rows]} with just the given keys of each row, or "NoData" for no rows. */
    static String result(Iterable<JSONObject> list, String... keys) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject o : list) {
            JSONObject row = new JSONObject();
            for (String k : keys) row.put(k, s(o, k));
            a.put(row);
        }
        return a.length() == 0 ? "NoData" : new JSONObject().put("result", a).toString();
    }

    String newOtp(String msisdn) {
        String code = String.format("%06d", random.nextInt(1000000));
        otps.put(msisdn, code);
        otpExpiry.put(msisdn, System.currentTimeMillis() + 10 * 60 * 1000);
        System.out.println("backend: OTP for " + msisdn + " is " + code);
        return code;
    }

    /** True once for the latest unexpired code of the msisdn; the code is used up. */
    boolean useOtp(String msisdn, String code) {
        if (code.isEmpty() || !code.trim().equals(otps.get(msisdn)) || otpExpiry.getOrDefault(msisdn, 0L) < System.currentTimeMillis()) return false;
        otpExpiry.put(msisdn, 0L);
        return true;
    }

    /** A 16x16 PNG of one colour taken from the name, for seed images nobody uploaded. */
    static byte[] png(String name) {
        try {
            int rgb = name.hashCode() | 0x404040;
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < 16; y++) {
                    z.write(0);
                    for (int x = 0; x < 16; x++) z.write(new byte[]{(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            chunk(out, "IHDR", new byte[]{0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int32(out, data.length);
        out.write(t);
        out.write(data);
        int32(out, crc.getValue());
    }

    private static void int32(ByteArrayOutputStream out, long v) {
        for (int shift = 24; shift >= 0; shift -= 8) out.write((int) (v >> shift));
    }
}
