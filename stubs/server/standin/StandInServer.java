/*
 * Stand-in for the app's two outside backends, for tests and local runs only:
 *  - the app's own API server (URL.apiRoot: /Account/... and /api/...), and
 *  - the FDB drug-database API (api.fdbcloudconnector.com: /CC/api/... and /cc/api/...).
 * Answers are computed from the request, the in-memory state and a small data file (data.json,
 * system property standin.data). All state (accounts, tokens, profiles, linked samples) is in
 * memory and lost on exit. Mail (email confirmation, password reset, emailed reports) is not sent:
 * it is printed to standard output as "[stand-in mail] ..." and kept in memory (mailsTo; GET
 * /standin/mails?to=<email> serves the same list to a copy of this class in another class loader).
 * Start: start() from tests (surefire sets standin.port), or main() for a standalone run.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class StandInServer {
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    static final List<String> LIFESTYLE = List.of("Soy", "Citrus", "Protein", "Fiber", "Chocolate", "Cheese", "SourCream", "Yogurt",
            "Fruit", "Egg", "Tofu", "Fish", "Nuts", "Milk", "Soda", "Tea", "Coffee", "Alcohol", "Tobacco", "Pregnant", "Menopause", "Over70");

    private static HttpServer server;
    private static int port;
    static JSONObject data;
    static final Map<String, JSONObject> drugs = new LinkedHashMap<>();      // DispensableDrugID -> drug
    static final Map<String, JSONObject> allergens = new LinkedHashMap<>();  // PicklistID -> allergen
    static final Map<String, JSONObject> conditions = new LinkedHashMap<>(); // MedicalConditionID -> condition
    static final Map<String, JSONObject> samples = new LinkedHashMap<>();    // SampleCode (upper case) -> sample
    private static final Map<String, JSONObject> accounts = new HashMap<>(); // email key -> account
    private static final Map<String, JSONObject> profiles = new HashMap<>(); // email key -> patient profile
    private static final Map<String, JSONObject> tokens = new HashMap<>();   // token -> account
    private static final Map<String, List<String>> mails = new HashMap<>();  // email key -> bodies

    private StandInServer() {}

    public static void main(String[] args) throws Exception {
        start();
        if (server == null) {
            System.out.println("[stand-in] something already answers on port " + port + "; nothing started");
            return;
        }
        System.out.println("[stand-in] serving http://127.0.0.1:" + port + " (Ctrl-C to stop)");
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM; does nothing when something already answers on the port. */
    public static synchronized void start() {
        if (server != null) return;
        port = Integer.getInteger("standin.port", 8089);
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", port), 500);
            return; // already running (another class loader, or a standalone run)
        } catch (IOException notRunning) {
            // start it below
        }
        try {
            load(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.data", "stubs/server/standin/data.json"))), StandardCharsets.UTF_8));
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
            s.createContext("/", StandInServer::handle);
            s.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "stand-in-server");
                t.setDaemon(true);
                return t;
            }));
            Thread starter = new Thread(s::start); // a daemon starter makes the dispatcher a daemon: the server never keeps a JVM alive
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = s;
        } catch (java.net.BindException raced) {
            // another copy bound the port first
        } catch (IOException | JSONException | InterruptedException e) {
            throw new IllegalStateException("stand-in server could not start", e);
        }
    }

    /** Bodies of the mails "sent" to this address, oldest first (asks the running server when another copy runs it). */
    public static List<String> mailsTo(String email) {
        if (server != null) {
            synchronized (LOCK) {
                return new ArrayList<>(mails.getOrDefault(key(email), new ArrayList<>()));
            }
        }
        int p = port != 0 ? port : Integer.getInteger("standin.port", 8089);
        List<String> out = new ArrayList<>();
        try (InputStream in = new java.net.URL("http://127.0.0.1:" + p + "/standin/mails?to=" + enc(email)).openStream()) {
            JSONArray a = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stand-in server not reachable", e);
        }
        return out;
    }

    // ---- data and state ----

    private static void load(String text) throws JSONException {
        data = new JSONObject(text);
        for (JSONObject d : list(data.getJSONArray("drugs"))) drugs.put(d.getString("DispensableDrugID"), d);
        for (JSONObject a : list(data.getJSONArray("allergens"))) allergens.put(a.getString("PicklistID"), a);
        for (JSONObject c : list(data.getJSONArray("conditions"))) conditions.put(c.getString("MedicalConditionID"), c);
        for (JSONObject s : list(data.getJSONArray("samples"))) samples.put(s.getString("SampleCode").toUpperCase(Locale.ROOT), s);
        for (JSONObject a : list(data.getJSONArray("accounts"))) accounts.put(key(a.getString("Email")), a);
        for (JSONObject p : list(data.getJSONArray("profiles"))) {
            JSONArray meds = new JSONArray(), conds = new JSONArray(), alls = new JSONArray();
            for (String id : strings(p.getJSONArray("Drugs"))) {
                JSONObject d = drugs.get(id);
                meds.put(new JSONObject().put("DispensableDrugID", id).put("DrugDesc", d.getString("DispensableDrugDesc")).put("DrugNameID", d.getString("DrugNameID")));
            }
            for (String id : strings(p.getJSONArray("Conditions")))
                conds.put(new JSONObject().put("DiseaseID", id).put("DiseaseDesc", conditions.get(id).getString("MedicalConditionDesc")));
            for (String id : strings(p.getJSONArray("Allergies"))) {
                JSONObject a = allergens.get(id);
                alls.put(new JSONObject().put("AllergyID", id).put("AllergyDesc", a.getString("PicklistDesc")).put("AllergyConceptType", a.getString("PicklistConceptType")));
            }
            p.put("Drugs", meds).put("Conditions", conds).put("Allergies", alls);
            profiles.put(key(p.getString("Email")), p);
        }
    }

    static String key(String email) {
        return email == null ? "" : email.trim().toLowerCase(Locale.ROOT);
    }

    static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    static List<String> strings(JSONArray a) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    private static String randomCode(int chars) {
        String abc = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < chars; i++) b.append(abc.charAt(RANDOM.nextInt(abc.length())));
        return b.toString();
    }

    private static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    static void mail(String to, String subject, String body) {
        System.out.println("[stand-in mail] to=" + to + " subject=" + subject + " body=" + body);
        mails.computeIfAbsent(key(to), k -> new ArrayList<>()).add(body);
    }

    // ---- HTTP plumbing ----

    /** A reply: status, content type and body. */
    record Reply(int status, String type, byte[] body) {
        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
        }
        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }
        static Reply error(int status, String message) {
            try {
                return json(status, new JSONObject().put("Message", message).put("message", message));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        static Reply message(String message) throws JSONException {
            return json(200, new JSONObject().put("message", message));
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] raw = ex.getRequestBody().readAllBytes();
            String text = new String(raw, StandardCharsets.UTF_8).trim();
            JSONObject body;
            try {
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException notJson) {
                body = null;
            }
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            synchronized (LOCK) {
                reply = body == null ? Reply.error(400, "The request body is not a JSON object.") : route(ex, body, query);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, "Stand-in server error: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (var out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** First non-empty value of these keys, trimmed. */
    static String str(JSONObject b, String... keys) {
        for (String k : keys) {
            String v = b.optString(k, "").trim();
            if (!v.isEmpty() && !b.isNull(k)) return v;
        }
        return "";
    }

    private static Reply route(HttpExchange ex, JSONObject b, Map<String, String> q) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        List<String> seg = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) seg.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
        String p = String.join("/", seg).toLowerCase(Locale.ROOT);
        Reply r = p.startsWith("cc/api/") ? Fdb.route(ex.getRequestMethod(), seg.subList(2, seg.size()), q, b)
                : p.equals("standin/mails") ? Reply.json(200, new JSONArray(mails.getOrDefault(key(q.get("to")), new ArrayList<>())))
                : p.startsWith("account/") || p.startsWith("api/") ? app(ex, p, b, q) : null;
        return r != null ? r : Reply.error(404, "No such resource: " + path);
    }

    /** /Account/* and /api/*: the version check, then (for /api/*) the token. null for an unknown path. */
    private static Reply app(HttpExchange ex, String p, JSONObject b, Map<String, String> q) throws Exception {
        String sent = ex.getRequestHeaders().getFirst("X-VersionCode");
        if (sent != null && sent.trim().matches("\\d+") && !p.equals("account/checkandroidversion")
                && Integer.parseInt(sent.trim()) < Integer.getInteger("standin.minimumVersionCode", 30))
            return Reply.error(426, "This version of the app is no longer supported. Please upgrade.");
        if (p.startsWith("account/")) return account(p.substring(8), b, q);
        JSONObject caller = tokens.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Auth-Token")).trim());
        if (caller == null) return Reply.error(401, "Authorization has been denied for this request.");
        return Patient.route(p.substring(4), b, caller);
    }

    // ---- /Account/* ----

    private static Reply account(String op, JSONObject b, Map<String, String> q) throws JSONException {
        JSONObject acc = accounts.get(key(b.optString("Email", q.getOrDefault("email", ""))));
        switch (op) {
            case "checkandroidversion": {
                int min = Integer.getInteger("standin.minimumVersionCode", 30), latest = Integer.getInteger("standin.latestVersionCode", 30);
                return Reply.json(200, new JSONObject().put("minimumVersionName", "1." + min).put("minimumVersionCode", min)
                        .put("latestVersionName", "1." + latest).put("latestVersionCode", latest));
            }
            case "loginmobile":
                if (acc == null || !acc.getString("Password").equals(b.optString("Password")))
                    return Reply.json(200, new JSONObject().put("result", "failure").put("message", "Invalid email or password."));
                return Reply.json(200, new JSONObject().put("result", "success").put("user", user(acc).put("UserName", acc.getString("Email")))
                        .put("token", newToken(acc)).put("linkedPatients", linkedPatients(acc)));
            case "lookupemail":
                return acc != null
                        ? Reply.json(200, new JSONObject().put("result", "success").put("message", "This email is already registered. Please log in."))
                        : Reply.json(200, new JSONObject().put("result", "failure").put("message", "No account uses this email."));
            case "registermobileuser":
                return register(b);
            case "resetpasswordcodemobile": {
                if (str(b, "Email").isEmpty()) return Reply.error(400, "Please enter your email.");
                if (acc == null) return Reply.error(404, "No account uses this email.");
                acc.put("ResetCode", randomCode(24));
                mail(acc.getString("Email"), "Reset your password", "To reset your password open http://127.0.0.1:" + port
                        + "/Account/ResetPassword?email=" + enc(acc.getString("Email")) + "&code=" + acc.getString("ResetCode"));
                return Reply.message("A password reset link was sent to your email.");
            }
            case "resetpassword": // the link in the reset mail
                if (acc == null || !acc.has("ResetCode") || !acc.getString("ResetCode").equals(q.get("code")))
                    return Reply.error(400, "Invalid or expired reset link.");
                acc.remove("ResetCode");
                acc.put("Password", randomCode(10));
                return Reply.text(200, "Password reset. Your temporary password is: " + acc.getString("Password"));
            case "sendemailconfirmationrequest":
                if (acc == null) return Reply.error(404, "No account uses this email.");
                sendConfirmation(acc);
                return Reply.message("success");
            case "checkemailconfirmation":
                if (acc == null) return Reply.error(404, "No account uses this email.");
                return Reply.json(200, new JSONObject().put("EmailConfirmed", acc.getBoolean("EmailConfirmed")));
            case "confirmemail": // the link in the confirmation mail
                if (acc == null || !acc.has("Code") || !acc.getString("Code").equals(q.get("code")))
                    return Reply.error(400, "Invalid confirmation link.");
                acc.put("EmailConfirmed", true);
                return Reply.text(200, "Email confirmed.");
            default:
                return null;
        }
    }

    private static Reply register(JSONObject b) throws JSONException {
        String email = str(b, "Email"), password = b.optString("Password");
        String problem = !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") ? "A valid email is required."
                : accounts.containsKey(key(email)) || profiles.containsKey(key(email)) ? "An account with this email already exists."
                : password.isEmpty() ? "A password is required."
                : !password.equals(b.optString("ConfirmPassword")) ? "The passwords do not match."
                : str(b, "FirstName").isEmpty() || str(b, "LastName").isEmpty() ? "First and last name are required." : null;
        if (problem != null) return Reply.json(200, new JSONObject().put("status", "failure").put("message", problem));
        JSONObject acc = new JSONObject().put("Id", UUID.randomUUID().toString()).put("Email", email).put("Password", password)
                .put("EmailConfirmed", false).put("Linked", new JSONArray());
        JSONObject address = new JSONObject().put("Address", "").put("City", "").put("State", "").put("Zipcode", "")
                .put("Phone", b.optString("Phone").replaceAll("\\D", "")).put("DateOfBirth", "");
        JSONObject profile = new JSONObject().put("Email", email).put("FirstName", str(b, "FirstName")).put("MiddleName", str(b, "MiddleName"))
                .put("LastName", str(b, "LastName")).put("Suffix", str(b, "Suffix")).put("BirthYear", str(b, "BirthYear")).put("Sample", "")
                .put("Drugs", new JSONArray()).put("Conditions", new JSONArray()).put("Allergies", new JSONArray()).put("Address", address);
        accounts.put(key(email), acc);
        profiles.put(key(email), profile);
        sendConfirmation(acc);
        return Reply.json(200, new JSONObject().put("status", "success").put("message", "success").put("user", user(acc)).put("token", newToken(acc)));
    }

    private static void sendConfirmation(JSONObject acc) throws JSONException {
        if (!acc.has("Code")) acc.put("Code", randomCode(24));
        String email = acc.getString("Email");
        mail(email, "Confirm your email", "Please confirm your email by opening http://127.0.0.1:" + port
                + "/Account/ConfirmEmail?email=" + enc(email) + "&code=" + acc.getString("Code"));
    }

    private static String newToken(JSONObject acc) {
        String t = UUID.randomUUID().toString().replace("-", "") + randomCode(8);
        tokens.put(t, acc);
        return t;
    }

    private static JSONObject user(JSONObject acc) throws JSONException {
        JSONObject p = profiles.get(key(acc.getString("Email")));
        return new JSONObject().put("Id", acc.getString("Id")).put("Email", acc.getString("Email"))
                .put("FirstName", p.getString("FirstName")).put("MiddleName", p.getString("MiddleName"))
                .put("LastName", p.getString("LastName")).put("Suffix", p.getString("Suffix"))
                .put("EmailConfirmed", acc.getBoolean("EmailConfirmed"));
    }

    /** The account's linked patients as {Email, FirstName, LastName, MiddleName, Suffix}, or JSON null when none. */
    static Object linkedPatients(JSONObject acc) throws JSONException {
        JSONArray out = new JSONArray();
        for (String email : strings(acc.optJSONArray("Linked"))) {
            JSONObject p = profiles.get(key(email));
            if (p != null) out.put(new JSONObject().put("Email", p.getString("Email")).put("FirstName", p.getString("FirstName"))
                    .put("LastName", p.getString("LastName")).put("MiddleName", p.getString("MiddleName")).put("Suffix", p.getString("Suffix")));
        }
        return out.length() == 0 ? JSONObject.NULL : out;
    }

    static JSONObject profile(String email) {
        return profiles.get(key(email));
    }

    static JSONObject accountById(String id) {
        for (JSONObject a : accounts.values()) if (a.optString("Id").equals(id)) return a;
        return null;
    }

    /** The profile a sample is linked to, or null. */
    static JSONObject sampleOwner(String code) {
        for (JSONObject p : profiles.values()) if (p.optString("Sample").equalsIgnoreCase(code)) return p;
        return null;
    }

    static String today() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }
}
