/*
 * StubBackend: a stand-in for the time-and-attendance app's server, for local runs and tests.
 *
 * It was written from the app's own callers only (network/ApiService.kt for the paths, methods,
 * form fields, multipart parts and headers; ApiResponse, UserSession.applyLoginData, UserAccess,
 * GhModelEmployee.configEmployeeWithData and its parsers, the login presenters, PunchManager,
 * ServerApi and PunchLocationManager for the JSON they read). It is not modelled on any real
 * service. All state is in memory, seeded from the class-path resource stubbackend/seed.json, and
 * lost when it stops.
 *
 * Both the SERVER_URL and the AI_URL services are answered on the same port:
 *   POST /secure/auth/mobile/                      login (username, password, partner)
 *   POST /get/user/data/                           employee data + heartbeat        [Basic]
 *   POST /secure/time/employee/punch/              punch, form or multipart         [Basic]
 *   POST /time/punch/upload                        buffered punches (punch_data)
 *   POST /time/create/clock/location               tracked location                 [Basic]
 *   POST /mobile/reversegeolookup/                 address of the nearest place     [Basic]
 *   POST .../secure/company-employee/save-profile-image   profile image upload/reset [Basic]
 *   POST /ai/face/profileimage/{id}                face image; answers image_data   [Bearer]
 *   POST /auth/passwordresetrequest/format/json    password reset request (email)
 *   POST /mobile/send/email                        records the message              [Basic]
 *   POST /secure/aws/sns-endpoint/create/ | delete/  push token table
 *   POST /secure/mfa/verify | /secure/mfa/resend   MFA code check / new code
 * Answers are HTTP 200 with {"success":1|0,"status":"1"|"0","msg":..,"message":..,"data":..};
 * an unknown path gives 404, a method other than POST 405 (GET / answers a status line).
 *
 * Run: java -cp <classes>:<stubs/resources>:<gson-2.8.6.jar> -Dstub.port=8080 stubbackend.StubBackend
 * then point the app's server_url / aiserver_url ("LoginInfo" preferences, or the SERVER_URL and
 * AI_URL strings) at http://127.0.0.1:8080/. Tests: StubBackend.start(0), then port().
 */
package stubbackend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Pattern;

public final class StubBackend {

    /** Wrong passwords in a row that lock an account. */
    public static final int MAX_LOGIN_FAILURES = 3;
    /** Wrong MFA codes in a row that lock an account. */
    public static final int MAX_MFA_FAILURES = 5;

    static final String MSG_BAD_LOGIN = "Invalid username or password";
    static final String MSG_LOCKED = "Too many failed attempts. Account locked";
    static final String MSG_ACCESS_DENIED = "Access denied";
    static final String MSG_BAD_CODE = "Invalid verification code";
    static final String MSG_UNKNOWN_EMAIL = "No account is registered with this email address";

    private static final String SEED = "stubbackend/seed.json";
    private static final String[] PUNCH_TYPES = {"clock_in", "clock_out", "transfer", "break", "resume_work"};
    private static final Pattern BUFFER_SEPARATOR = Pattern.compile(Pattern.quote("[,]"));
    private static final Pattern BASE64 = Pattern.compile("[A-Za-z0-9+/=\\r\\n]+");

    // ── seed-derived state ──────────────────────────────────────────────────
    private static final class User {
        String username, password, email, entityId, entityType, uuid, fname, lname, maskPhone;
        boolean mfa, autoLogout;
        final List<String> access = new ArrayList<String>();
        int loginFailures, mfaFailures;
        boolean locked;
        String mfaCode;
    }

    private static final class Employee {
        JsonObject seed;
        String id, fname, lname;
        int companyId;
        boolean groupJobs;
        // last punch
        String status = "clock_out", punchUuid = "", timezone, address;
        long punchTime;
        Double latitude, longitude;
        String jobId, jobName, jobPath, breakId, breakName;
        String lastCustomFields = "", lastWorkCustomFields = "";
        // images
        String profileRef, profileData, faceRef, faceData;
        // shifts, in epoch seconds, worked out at start
        JsonArray shifts = new JsonArray();
        JsonObject nearestShift;
        // start of the shift under way (epoch ms), sent as work_start_time: the app's reminders count from it
        long workStart;
    }

    private static final class Place {
        String name, address;
        double latitude, longitude;
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final long startedAt = System.currentTimeMillis() / 1000;

    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Employee> employees = new LinkedHashMap<String, Employee>();
    private final Map<Integer, String> companies = new LinkedHashMap<Integer, String>();
    private final List<Place> places = new ArrayList<Place>();

    /** gh_authorization value -> user it was issued to. */
    private final Map<String, User> sessions = new LinkedHashMap<String, User>();

    // ── what the app sent ───────────────────────────────────────────────────
    private final List<Map<String, String>> punches = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> locations = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> emails = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> heartbeats = new ArrayList<Map<String, String>>();
    private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
    private final java.util.Set<String> downPaths = new java.util.HashSet<String>();
    private final List<String> passwordResets = new ArrayList<String>();
    private final Map<String, Map<String, String>> pushTokens = new LinkedHashMap<String, Map<String, String>>();
    private String lastMfaCode;
    private int counter = 1000;

    private HttpServer server;
    private ExecutorService executor;

    private StubBackend() {
        loadSeed();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Life cycle
    // ─────────────────────────────────────────────────────────────────────────

    /** Starts a stub on 127.0.0.1:port (0 = any free port) with fresh state from seed.json. */
    public static StubBackend start(int port) {
        StubBackend stub = new StubBackend();
        try {
            stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("stub backend cannot listen on port " + port, e);
        }
        stub.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-backend");
                t.setDaemon(true);
                return t;
            }
        });
        stub.server.setExecutor(stub.executor);
        final StubBackend self = stub;
        stub.server.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                self.handle(exchange);
            }
        });
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL to give the app, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = Integer.parseInt(System.getProperty("stub.port", "8080"));
        StubBackend stub = start(port);
        System.out.println("Stub backend listening on " + stub.url());
        Thread.currentThread().join();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Accessors for tests (copies)
    // ─────────────────────────────────────────────────────────────────────────

    /** Every punch stored, in arrival order: the fields sent plus server_id and via (form, multipart, upload). */
    public synchronized List<Map<String, String>> punches() {
        return copy(punches);
    }

    /** Every location stored by /time/create/clock/location. */
    public synchronized List<Map<String, String>> locations() {
        return copy(locations);
    }

    /** Every message recorded by /mobile/send/email. */
    public synchronized List<Map<String, String>> emails() {
        return copy(emails);
    }

    /** Push endpoints: device_id -> {device_id, token, entity_id, entity_type}. */
    public synchronized Map<String, Map<String, String>> tokens() {
        Map<String, Map<String, String>> out = new LinkedHashMap<String, Map<String, String>>();
        for (Map.Entry<String, Map<String, String>> e : pushTokens.entrySet()) {
            out.put(e.getKey(), new LinkedHashMap<String, String>(e.getValue()));
        }
        return out;
    }

    /** The MFA code issued last, to any user, or null. */
    public synchronized String lastMfaCode() {
        return lastMfaCode;
    }

    /** Heartbeats received with /get/user/data/: the heartbeat fields plus company_employee_id, language, country_code. */
    public synchronized List<Map<String, String>> heartbeats() {
        return copy(heartbeats);
    }

    /** Emails of accepted password reset requests. */
    public synchronized List<String> passwordResets() {
        return new ArrayList<String>(passwordResets);
    }

    /** Requests seen: method, path, authorization, content_type. */
    public synchronized List<Map<String, String>> requests() {
        return copy(requests);
    }

    /** From now on answers these paths (as the app sends them, e.g. "/secure/time/employee/punch/") with HTTP 503, a server down for them. */
    public synchronized void down(String... paths) {
        downPaths.addAll(java.util.Arrays.asList(paths));
    }

    private synchronized boolean isDown(String path) {
        return downPaths.contains(path);
    }

    /** The employee's current data as /get/user/data/ would answer it, or null for an unknown id. */
    public synchronized JsonObject employeeData(String companyEmployeeId) {
        Employee e = employees.get(companyEmployeeId);
        return e == null ? null : employeeJson(e);
    }

    /** Base64 of the stored profile image, or null. */
    public synchronized String profileImage(String companyEmployeeId) {
        Employee e = employees.get(companyEmployeeId);
        return e == null ? null : e.profileData;
    }

    /** The face image stored by /ai/face/profileimage/{id}, or null. */
    public synchronized String faceImage(String companyEmployeeId) {
        Employee e = employees.get(companyEmployeeId);
        return e == null ? null : e.faceData;
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> list) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> m : list) {
            out.add(new LinkedHashMap<String, String>(m));
        }
        return out;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // HTTP
    // ─────────────────────────────────────────────────────────────────────────

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                Map<String, String> seen = new LinkedHashMap<String, String>();
                seen.put("method", method);
                seen.put("path", path);
                seen.put("authorization", auth == null ? "" : auth);
                seen.put("content_type", contentType == null ? "" : contentType);
                requests.add(seen);
            }
            if (isDown(path)) {
                send(ex, 503, "{\"success\":0,\"status\":\"0\",\"msg\":\"Service unavailable\"}");
                return;
            }
            if (!"POST".equals(method)) {
                if ("GET".equals(method) && "/".equals(path)) {
                    send(ex, 200, "{\"stub\":\"stubbackend\",\"status\":\"running\"}");
                } else {
                    // No Allow header is sent with this 405, although HTTP requires an origin
                    // server to send one listing the methods it supports.
                    send(ex, 405, "{\"success\":0,\"status\":\"0\",\"msg\":\"Method not allowed\"}");
                }
                return;
            }
            Request req = new Request(path, auth, contentType, body);
            JsonObject answer;
            synchronized (this) {
                answer = route(req);
            }
            if (answer == null) {
                send(ex, 404, "{\"success\":0,\"status\":\"0\",\"msg\":\"Not found\"}");
            } else {
                send(ex, 200, gson.toJson(answer));
            }
        } catch (RuntimeException e) {
            send(ex, 500, "{\"success\":0,\"status\":\"0\",\"msg\":" + gson.toJson(String.valueOf(e)) + "}");
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A parsed request: form fields (url-encoded or multipart text parts) and multipart files. */
    private static final class Request {
        final String path;
        final String auth;
        final Map<String, String> fields = new LinkedHashMap<String, String>();
        final List<Multipart.Part> files = new ArrayList<Multipart.Part>();
        final boolean multipart;

        Request(String path, String auth, String contentType, byte[] body) {
            this.path = path;
            this.auth = auth;
            String boundary = contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("multipart/")
                    ? Multipart.boundary(contentType) : null;
            multipart = boundary != null;
            if (multipart) {
                for (Multipart.Part p : Multipart.parse(body, boundary)) {
                    if (p.isFile()) {
                        files.add(p);
                    } else {
                        fields.put(p.name, p.text());
                    }
                }
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), fields);
            }
        }

        String get(String key) {
            String v = fields.get(key);
            return v == null ? "" : v;
        }
    }

    private static void parseForm(String body, Map<String, String> into) {
        if (body.isEmpty()) {
            return;
        }
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private JsonObject route(Request r) {
        String p = r.path.endsWith("/") && r.path.length() > 1 ? r.path.substring(0, r.path.length() - 1) : r.path;
        if (p.equals("/secure/auth/mobile")) return login(r);
        if (p.equals("/get/user/data")) return userData(r);
        if (p.equals("/secure/time/employee/punch")) return punch(r);
        if (p.equals("/time/punch/upload")) return uploadPunches(r);
        if (p.equals("/time/create/clock/location")) return createLocation(r);
        if (p.equals("/mobile/reversegeolookup")) return reverseGeoLookup(r);
        if (p.endsWith("/secure/company-employee/save-profile-image")) return saveProfileImage(r);
        if (p.startsWith("/ai/face/profileimage/")) return faceProfileImage(r, p.substring("/ai/face/profileimage/".length()));
        if (p.equals("/auth/passwordresetrequest/format/json")) return passwordReset(r);
        if (p.equals("/mobile/send/email")) return sendEmail(r);
        if (p.equals("/secure/aws/sns-endpoint/create")) return createEndpoint(r);
        if (p.equals("/secure/aws/sns-endpoint/delete")) return deleteEndpoint(r);
        if (p.equals("/secure/mfa/verify")) return verifyMfa(r);
        if (p.equals("/secure/mfa/resend")) return resendMfa(r);
        return null;
    }

    // ── answers ──────────────────────────────────────────────────────────────

    private static JsonObject ok(String msg, JsonElement data) {
        return answer(1, "1", msg, data);
    }

    private static JsonObject fail(String msg, JsonElement data) {
        return answer(0, "0", msg, data);
    }

    private static JsonObject answer(int success, String status, String msg, JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.addProperty("status", status);
        o.addProperty("msg", msg);
        o.addProperty("message", msg);
        o.add("data", data == null ? JsonNull.INSTANCE : data);
        return o;
    }

    private static JsonObject obj(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            String k = String.valueOf(keyValues[i]);
            if (v == null) {
                continue;
            } else if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.addProperty(k, (Number) v);
            } else if (v instanceof Boolean) {
                o.addProperty(k, (Boolean) v);
            } else {
                o.addProperty(k, String.valueOf(v));
            }
        }
        return o;
    }

    private JsonObject lockedAnswer() {
        return fail(MSG_LOCKED, obj("account_locked", 1));
    }

    // ── authorization ────────────────────────────────────────────────────────

    /** The user whose Basic gh_authorization was sent and who has access to the employee, else null. */
    private User basicUser(Request r, String companyEmployeeId) {
        if (r.auth == null || !r.auth.startsWith("Basic ")) {
            return null;
        }
        User u = sessions.get(r.auth.substring("Basic ".length()).trim());
        if (u == null || u.locked) {
            return null;
        }
        return u.access.contains(companyEmployeeId) ? u : null;
    }

    private JsonObject denied() {
        return fail(MSG_ACCESS_DENIED, null);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Login and MFA
    // ─────────────────────────────────────────────────────────────────────────

    private JsonObject login(Request r) {
        String name = r.get("username").trim();
        User u = null;
        for (User candidate : users.values()) {
            if (candidate.username.equalsIgnoreCase(name) || candidate.email.equalsIgnoreCase(name)) {
                u = candidate;
            }
        }
        if (u == null || name.isEmpty()) {
            return fail(MSG_BAD_LOGIN, obj("account_locked", 0));
        }
        if (u.locked) {
            return lockedAnswer();
        }
        if (!u.password.equals(r.get("password"))) {
            u.loginFailures++;
            if (u.loginFailures >= MAX_LOGIN_FAILURES) {
                u.locked = true;
                return lockedAnswer();
            }
            return fail(MSG_BAD_LOGIN, obj("account_locked", 0,
                    "remaining_attempts", MAX_LOGIN_FAILURES - u.loginFailures));
        }
        u.loginFailures = 0;

        JsonArray access = new JsonArray();
        for (String employeeId : u.access) {
            Employee e = employees.get(employeeId);
            String token = Base64.getEncoder().encodeToString(
                    (u.entityId + ":" + hex(16)).getBytes(StandardCharsets.UTF_8));
            sessions.put(token, u);
            access.add(obj(
                    "company_employee_id", employeeId,
                    "company_name", e == null ? "" : companies.get(e.companyId),
                    "company_id", e == null ? null : e.companyId,
                    "gh_access_token", hex(20),
                    "gh_signature", hex(32),
                    "gh_authorization", token));
        }
        if (u.mfa) {
            issueMfaCode(u);
        }
        JsonObject data = obj(
                "entity_id", u.entityId,
                "entity_type", u.entityType,
                "fname", u.fname,
                "lname", u.lname,
                "uuid", u.uuid,
                "mask_phone", u.maskPhone,
                "mfa_setup", u.mfa ? 1 : 0,
                "is_mfa_enabled", u.mfa,
                "is_auto_logout_enabled", u.autoLogout,
                "access", access);
        return ok("Login successful", data);
    }

    /** MFA calls send the user's uuid as entity_id (VerificationCodeFragment); the entity id is accepted too. */
    private User mfaUser(Request r) {
        String id = r.get("entity_id");
        for (User u : users.values()) {
            if (u.uuid.equals(id) || u.entityId.equals(id)) {
                return u;
            }
        }
        return null;
    }

    private void issueMfaCode(User u) {
        u.mfaCode = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        lastMfaCode = u.mfaCode;
    }

    private JsonObject verifyMfa(Request r) {
        User u = mfaUser(r);
        if (u == null) {
            return fail("Unknown user", null);
        }
        if (u.locked) {
            return lockedAnswer();
        }
        String code = r.get("verification_code").trim();
        if (u.mfaCode != null && u.mfaCode.equals(code)) {
            u.mfaCode = null;
            u.mfaFailures = 0;
            return ok("Verification successful", obj("verified", 1));
        }
        u.mfaFailures++;
        if (u.mfaFailures >= MAX_MFA_FAILURES) {
            u.locked = true;
            return lockedAnswer();
        }
        return fail(MSG_BAD_CODE, obj("account_locked", 0));
    }

    private JsonObject resendMfa(Request r) {
        User u = mfaUser(r);
        if (u == null) {
            return fail("Unknown user", null);
        }
        if (u.locked) {
            return lockedAnswer();
        }
        issueMfaCode(u);
        return ok("A verification code was sent to " + u.maskPhone, obj("mask_phone", u.maskPhone));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Employee data
    // ─────────────────────────────────────────────────────────────────────────

    private JsonObject userData(Request r) {
        String id = r.get("company_employee_id");
        if (basicUser(r, id) == null) {
            return denied();
        }
        Employee e = employees.get(id);
        if (e == null) {
            return fail("Employee not found", null);
        }
        Map<String, String> beat = new LinkedHashMap<String, String>();
        beat.put("company_employee_id", id);
        beat.put("language", r.get("language"));
        beat.put("country_code", r.get("country_code"));
        String heartbeat = r.get("heartbeat");
        try {
            Map<String, String> fields = gson.fromJson(heartbeat, new TypeToken<Map<String, String>>() { }.getType());
            if (fields != null) {
                beat.putAll(fields);
            }
        } catch (RuntimeException notJson) {
            beat.put("heartbeat", heartbeat);
        }
        heartbeats.add(beat);
        if (e.seed.has("terminated") && e.seed.get("terminated").getAsBoolean()) {
            // success without data: the app reads it as a terminated employee
            return ok("Employee is no longer active", null);
        }
        return ok("", employeeJson(e));
    }

    private JsonObject employeeJson(Employee e) {
        JsonObject s = e.seed;
        JsonObject data = new JsonObject();
        JsonObject perms = s.has("permissions") ? s.getAsJsonObject("permissions") : new JsonObject();
        for (Map.Entry<String, JsonElement> p : perms.entrySet()) {
            data.add(p.getKey(), p.getValue());
        }
        copy(s, data, "unread_message_count");
        copy(s, data, "helper_center_link");
        if (data.has("helper_center_link") && data.get("helper_center_link").getAsString().startsWith("/")) {
            // the server hands out a full web address (the app opens it in the browser)
            data.addProperty("helper_center_link", url() + data.get("helper_center_link").getAsString().substring(1));
        }
        if (e.faceData != null) {
            data.addProperty("faceid_image", e.faceData);
        }
        if (e.profileRef != null) {
            data.addProperty("profile_image", e.profileRef);
        }

        JsonObject ta = new JsonObject();
        ta.addProperty("company_id", e.companyId);
        ta.addProperty("company_employee_id", e.id);
        ta.addProperty("fname", e.fname);
        ta.addProperty("lname", e.lname);
        copy(s, ta, "pincode");
        for (String k : new String[] {"photo_required_from_clock", "photo_required_from_mobile",
                "location_required_from_clock", "location_required_from_mobile", "is_continuous_tracking_enabled",
                "job_capture", "break_capture", "job_by_group", "max_work_segment", "max_break_segment",
                "work_duration", "work_start_time", "scheduled_restriction", "early_clock_in_threshold",
                "available_punch_operations"}) {
            copy(s, ta, k);
        }
        if (e.workStart > 0) {
            ta.addProperty("work_start_time", e.workStart);
        }
        // lists and objects travel as JSON text inside the JSON
        ta.addProperty("jobs", gson.toJson(e.groupJobs ? array(s, "group_jobs") : array(s, "jobs")));
        ta.addProperty("breaks", gson.toJson(array(s, "breaks")));
        ta.addProperty("enforce_break_configs", gson.toJson(array(s, "enforce_break_configs")));
        ta.addProperty("custom_fields_setting_str",
                gson.toJson(s.has("custom_fields") ? s.get("custom_fields") : new JsonObject()));
        ta.addProperty("next_shifts", gson.toJson(e.shifts));
        ta.addProperty("nearest_shifts", e.nearestShift == null ? "" : gson.toJson(e.nearestShift));

        ta.addProperty("last_punch_status", e.status);
        ta.addProperty("last_punch_uuid", e.punchUuid);
        ta.addProperty("last_punch_time", e.punchTime);
        if (e.address != null) ta.addProperty("last_punch_address", e.address);
        if (e.latitude != null) ta.addProperty("last_punch_latitude", e.latitude);
        if (e.longitude != null) ta.addProperty("last_punch_longitude", e.longitude);
        if (e.timezone != null) ta.addProperty("last_punch_timezone", e.timezone);
        if (e.jobId != null) {
            ta.addProperty("last_job_id", e.jobId);
            ta.addProperty("last_job", e.jobName == null ? "" : e.jobName);
            ta.addProperty("last_job_path", e.jobPath == null ? "[]" : e.jobPath);
        }
        if (e.breakId != null) {
            ta.addProperty("last_break_id", e.breakId);
            ta.addProperty("last_break", e.breakName == null ? "" : e.breakName);
        }
        ta.addProperty("last_custom_fields_value", e.lastCustomFields);
        ta.addProperty("last_work_custom_fields", e.lastWorkCustomFields);
        if (e.faceRef != null) ta.addProperty("faceid_image", e.faceRef);
        if (e.profileRef != null) ta.addProperty("profile_image", e.profileRef);
        data.add("ta_data", ta);
        return data;
    }

    private static void copy(JsonObject from, JsonObject to, String key) {
        if (from.has(key) && !from.get(key).isJsonNull()) {
            to.add(key, from.get(key));
        }
    }

    private static JsonArray array(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Punches
    // ─────────────────────────────────────────────────────────────────────────

    private JsonObject punch(Request r) {
        String id = r.get("company_employee_id");
        if (basicUser(r, id) == null) {
            return denied();
        }
        if (!employees.containsKey(id)) {
            return fail("Employee not found", null);
        }
        if (!isPunchType(r.get("punch_type"))) {
            return fail("Unknown punch type", null);
        }
        Map<String, String> fields = new LinkedHashMap<String, String>();
        Map<String, JsonElement> customFields = new LinkedHashMap<String, JsonElement>();
        JsonArray fileList = new JsonArray();
        String via;
        if (r.multipart) {
            via = "multipart";
            // custom fields come as "custom_field[<id>]" parts, files as "<id>[]" parts
            for (Map.Entry<String, String> f : r.fields.entrySet()) {
                String k = f.getKey();
                if (k.startsWith("custom_field[") && k.endsWith("]")) {
                    customFields.put(k.substring("custom_field[".length(), k.length() - 1), new JsonPrimitive(f.getValue()));
                } else {
                    fields.put(k, f.getValue());
                }
            }
            for (Multipart.Part file : r.files) {
                String fieldId = file.name.endsWith("[]") ? file.name.substring(0, file.name.length() - 2) : file.name;
                String fileId = "F" + (++counter);
                JsonElement list = customFields.get(fieldId);
                if (list == null || !list.isJsonArray()) {
                    list = new JsonArray();
                    customFields.put(fieldId, list);
                }
                list.getAsJsonArray().add(obj("file_name", file.fileName, "cf_file_id", fileId));
                fileList.add(obj("field_id", fieldId, "file_name", file.fileName, "cf_file_id", fileId,
                        "content_type", file.contentType, "size", file.data.length));
            }
            JsonObject plain = new JsonObject();
            for (Map.Entry<String, JsonElement> c : customFields.entrySet()) {
                if (c.getValue().isJsonPrimitive()) plain.add(c.getKey(), c.getValue());
            }
            fields.put("custom_field", gson.toJson(plain));
        } else {
            via = "form";
            fields.putAll(r.fields);
            try {
                JsonElement cf = JsonParser.parseString(r.get("custom_field").isEmpty() ? "{}" : r.get("custom_field"));
                if (cf.isJsonObject()) {
                    for (Map.Entry<String, JsonElement> c : cf.getAsJsonObject().entrySet()) {
                        customFields.put(c.getKey(), c.getValue().isJsonNull() ? new JsonPrimitive("") : c.getValue());
                    }
                }
            } catch (RuntimeException badJson) {
                return fail("custom_field is not valid JSON", null);
            }
        }
        if (fileList.size() > 0) {
            fields.put("files", gson.toJson(fileList));
        }
        String serverId = storePunch(fields, customFields, via);
        return ok("Punch saved", obj("id", serverId, "uuid", fields.get("uuid")));
    }

    private JsonObject uploadPunches(Request r) {
        String data = r.get("punch_data");
        int received = 0, saved = 0;
        for (String line : data.split("\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            received++;
            String[] v = BUFFER_SEPARATOR.split(line, -1);
            if (v.length < 10 || !employees.containsKey(v[0]) || !isPunchType(v[7])) {
                continue;
            }
            Map<String, String> f = new LinkedHashMap<String, String>();
            f.put("company_employee_id", v[0]);
            f.put("gh_id", v[1]);
            f.put("job_id", v[2]);
            f.put("break_id", v[3]);
            if (!v[4].isEmpty() && !v[5].isEmpty()) {
                f.put("latitude", v[4]);
                f.put("longitude", v[5]);
            }
            f.put("punch_time", v[6]);
            f.put("punch_type", v[7]);
            f.put("timezone", v[8]);
            f.put("uuid", v[9]);
            f.put("image", v.length > 10 ? v[10] : "");
            f.put("device_type", r.get("device_type"));
            f.put("device_id", r.get("device_id"));
            int before = punches.size();
            storePunch(f, new LinkedHashMap<String, JsonElement>(), "upload");
            if (punches.size() > before) {
                saved++;
            }
        }
        return ok("Punches uploaded", obj("received", received, "saved", saved));
    }

    private static boolean isPunchType(String t) {
        for (String p : PUNCH_TYPES) {
            if (p.equals(t)) return true;
        }
        return false;
    }

    /** Stores the punch (once per uuid) and moves the employee's status; answers the server id. */
    private String storePunch(Map<String, String> fields, Map<String, JsonElement> customFields, String via) {
        String uuid = fields.get("uuid");
        if (uuid != null && !uuid.isEmpty()) {
            for (Map<String, String> p : punches) {
                if (uuid.equals(p.get("uuid"))) {
                    return p.get("server_id");
                }
            }
        }
        String serverId = String.valueOf(++counter);
        Map<String, String> row = new LinkedHashMap<String, String>(fields);
        row.put("server_id", serverId);
        row.put("via", via);
        punches.add(row);

        Employee e = employees.get(fields.get("company_employee_id"));
        if (e == null) {
            return serverId;
        }
        long time = parseLong(fields.get("punch_time"), System.currentTimeMillis() / 1000);
        if (time < e.punchTime) {
            return serverId; // an older punch arriving late does not move the status back
        }
        String type = fields.get("punch_type");
        e.status = type;
        e.punchTime = time;
        e.punchUuid = uuid == null ? "" : uuid;
        e.timezone = emptyToNull(fields.get("timezone"));
        Double lat = parseDouble(fields.get("latitude"));
        Double lng = parseDouble(fields.get("longitude"));
        e.latitude = lat;
        e.longitude = lng;
        e.address = lat != null && lng != null ? nearestAddress(lat, lng) : null;
        String jobId = fields.get("job_id");
        if (!"break".equals(type) && !"clock_out".equals(type) && jobId != null && !jobId.isEmpty()) {
            setJob(e, jobId);
        }
        if ("break".equals(type)) {
            setBreak(e, fields.get("break_id"));
        }
        JsonObject values = new JsonObject();
        JsonObject work = new JsonObject();
        for (Map.Entry<String, JsonElement> c : customFields.entrySet()) {
            values.add(c.getKey(), c.getValue());
            if (c.getValue().isJsonPrimitive()) {
                work.add(c.getKey(), c.getValue());
            }
        }
        e.lastCustomFields = values.size() == 0 ? "" : gson.toJson(values);
        if (!"break".equals(type) && !"clock_out".equals(type)) {
            work.addProperty("job_id", e.jobId == null ? "" : e.jobId);
            work.addProperty("punch_type", type);
            e.lastWorkCustomFields = gson.toJson(work);
        }
        return serverId;
    }

    private void setJob(Employee e, String jobId) {
        e.jobId = jobId;
        List<String> path = e.groupJobs ? groupJobPath(array(e.seed, "group_jobs"), jobId)
                : jobPath(array(e.seed, "jobs"), jobId);
        if (path == null) {
            e.jobName = "";
            e.jobPath = "[]";
        } else {
            e.jobName = path.get(path.size() - 1);
            e.jobPath = gson.toJson(path);
        }
    }

    private void setBreak(Employee e, String breakId) {
        e.breakId = breakId == null ? "" : breakId;
        e.breakName = "";
        for (JsonElement b : array(e.seed, "breaks")) {
            JsonObject o = b.getAsJsonObject();
            if (o.get("break_id").getAsString().equals(e.breakId)) {
                e.breakName = o.has("break_type") ? o.get("break_type").getAsString() : "";
            }
        }
    }

    /** Names from the top job down to the job with this id, or null. */
    private static List<String> jobPath(JsonArray jobs, String id) {
        for (JsonElement j : jobs) {
            JsonObject o = j.getAsJsonObject();
            String name = o.get("job_name").getAsString();
            if (o.get("job_id").getAsString().equals(id)) {
                List<String> path = new ArrayList<String>();
                path.add(name);
                return path;
            }
            List<String> sub = jobPath(array(o, "children"), id);
            if (sub != null) {
                sub.add(0, name);
                return sub;
            }
        }
        return null;
    }

    private static List<String> groupJobPath(JsonArray jobs, String id) {
        for (JsonElement j : jobs) {
            JsonObject o = j.getAsJsonObject();
            if (o.get("id").getAsString().equals(id)) {
                List<String> path = new ArrayList<String>();
                String parent = o.has("parent") ? o.get("parent").getAsString() : "";
                if (!parent.isEmpty()) path.add(parent);
                path.add(o.get("job").getAsString());
                return path;
            }
        }
        return null;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Locations and addresses
    // ─────────────────────────────────────────────────────────────────────────

    private JsonObject createLocation(Request r) {
        String id = r.get("company_employee_id");
        if (basicUser(r, id) == null) {
            return denied();
        }
        if (parseDouble(r.get("latitude")) == null || parseDouble(r.get("longitude")) == null) {
            return fail("Invalid coordinates", null);
        }
        String uuid = r.get("uuid");
        for (Map<String, String> l : locations) {
            if (!uuid.isEmpty() && uuid.equals(l.get("uuid"))) {
                return ok("Location already saved", obj("id", l.get("server_id")));
            }
        }
        Map<String, String> row = new LinkedHashMap<String, String>(r.fields);
        String serverId = "L" + (++counter);
        row.put("server_id", serverId);
        locations.add(row);
        return ok("Location saved", obj("id", serverId));
    }

    private JsonObject reverseGeoLookup(Request r) {
        if (basicUser(r, r.get("company_employee_id")) == null) {
            return denied();
        }
        Double lat = parseDouble(r.get("latitude"));
        Double lng = parseDouble(r.get("longitude"));
        if (lat == null || lng == null) {
            return fail("Invalid coordinates", null);
        }
        String address = nearestAddress(lat, lng);
        if (address == null) {
            return fail("No address found", null);
        }
        return ok("", new JsonPrimitive(address));
    }

    private String nearestAddress(double lat, double lng) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : places) {
            double d = distanceKm(lat, lng, p.latitude, p.longitude);
            if (d < bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best == null ? null : best.address;
    }

    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Images
    // ─────────────────────────────────────────────────────────────────────────

    private JsonObject saveProfileImage(Request r) {
        String id = r.get("company_employee_id");
        if (basicUser(r, id) == null) {
            return denied();
        }
        Employee e = employees.get(id);
        if (e == null) {
            return fail("Employee not found", null);
        }
        if ("true".equalsIgnoreCase(r.get("reset_image"))) {
            e.profileRef = null;
            e.profileData = null;
            return ok("Profile image reset", obj("profile_image", ""));
        }
        Multipart.Part image = null;
        for (Multipart.Part f : r.files) {
            if (image == null || f.name.equals("file") || f.name.equals("profile_image")) {
                image = f;
            }
        }
        if (image == null || image.data.length == 0) {
            return fail("No image received", null);
        }
        e.profileData = Base64.getEncoder().encodeToString(image.data);
        e.profileRef = "profile_" + id + "_" + (++counter) + extension(image.fileName, ".png");
        return ok("Profile image saved", obj("profile_image", e.profileRef,
                "x", r.get("x"), "y", r.get("y"), "w", r.get("w"), "h", r.get("h")));
    }

    /**
     * Stores an image sent in the "image" field as the employee's face image; a reference name (or
     * "null") stores nothing. Answers the stored profile image as image_data, which the app keeps.
     */
    private JsonObject faceProfileImage(Request r, String id) {
        if (r.auth == null || !r.auth.startsWith("Bearer ")) {
            return denied();
        }
        String bearer = r.auth.substring("Bearer ".length()).trim();
        if (bearer.isEmpty() || bearer.equals("null")) {
            return denied();
        }
        Employee e = employees.get(id);
        if (e == null) {
            return fail("Employee not found", null);
        }
        String image = r.get("image");
        if (looksLikeImageData(image)) {
            e.faceData = image.replace("\r", "").replace("\n", "");
            e.faceRef = "face_" + id + "_" + (++counter) + ".jpg";
        }
        return ok("", obj("company_employee_id", id, "image_data", e.profileData, "faceid_image", e.faceRef));
    }

    private static boolean looksLikeImageData(String s) {
        if (s == null || s.length() < 64 || !BASE64.matcher(s).matches()) {
            return false;
        }
        try {
            return Base64.getMimeDecoder().decode(s).length > 0;
        } catch (IllegalArgumentException notBase64) {
            return false;
        }
    }

    private static String extension(String fileName, String fallback) {
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            if (dot >= 0 && dot < fileName.length() - 1) {
                return fileName.substring(dot);
            }
        }
        return fallback;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Password reset, messages, push endpoints
    // ─────────────────────────────────────────────────────────────────────────

    private JsonObject passwordReset(Request r) {
        String email = r.get("email").trim();
        for (User u : users.values()) {
            if (!email.isEmpty() && u.email.equalsIgnoreCase(email)) {
                passwordResets.add(u.email);
                JsonObject o = answer(1, "succeeded", "A password reset link was sent to " + u.email, null);
                o.addProperty("detail", "A password reset link was sent to " + u.email);
                return o;
            }
        }
        JsonObject o = answer(0, "failed", MSG_UNKNOWN_EMAIL, null);
        o.addProperty("detail", MSG_UNKNOWN_EMAIL);
        return o;
    }

    private JsonObject sendEmail(Request r) {
        if (basicUser(r, r.get("company_employee_id")) == null) {
            return denied();
        }
        if (r.get("msg").isEmpty()) {
            return fail("Message is empty", null);
        }
        Map<String, String> row = new LinkedHashMap<String, String>(r.fields);
        String serverId = "M" + (++counter);
        row.put("server_id", serverId);
        emails.add(row);
        return ok("Message sent", obj("id", serverId));
    }

    private JsonObject createEndpoint(Request r) {
        String deviceId = r.get("device_id");
        String token = r.get("token");
        String entityId = r.get("entity_id");
        if (deviceId.isEmpty() || token.isEmpty() || token.equals("null")) {
            return fail("Device id and token are required", null);
        }
        boolean known = false;
        for (User u : users.values()) {
            known |= u.entityId.equals(entityId);
        }
        if (!known) {
            return fail("Unknown entity", null);
        }
        Map<String, String> row = new LinkedHashMap<String, String>();
        row.put("device_id", deviceId);
        row.put("token", token);
        row.put("entity_id", entityId);
        row.put("entity_type", r.get("entity_type"));
        pushTokens.put(deviceId, row);
        return ok("Endpoint created", obj("endpoint", "stub-endpoint/" + deviceId));
    }

    private JsonObject deleteEndpoint(Request r) {
        String deviceId = r.get("device_id");
        if (deviceId.isEmpty()) {
            return fail("Device id is required", null);
        }
        boolean removed = pushTokens.remove(deviceId) != null;
        return ok(removed ? "Endpoint deleted" : "No endpoint for this device", obj("deleted", removed ? 1 : 0));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Seed
    // ─────────────────────────────────────────────────────────────────────────

    private void loadSeed() {
        InputStream in = StubBackend.class.getClassLoader().getResourceAsStream(SEED);
        if (in == null && Thread.currentThread().getContextClassLoader() != null) {
            in = Thread.currentThread().getContextClassLoader().getResourceAsStream(SEED);
        }
        if (in == null) {
            throw new IllegalStateException("class-path resource " + SEED + " not found");
        }
        JsonObject seed;
        try {
            Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            seed = JsonParser.parseReader(reader).getAsJsonObject();
            reader.close();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + SEED, e);
        }
        for (JsonElement c : array(seed, "companies")) {
            JsonObject o = c.getAsJsonObject();
            companies.put(o.get("company_id").getAsInt(), str(o, "company_name"));
        }
        for (JsonElement p : array(seed, "places")) {
            JsonObject o = p.getAsJsonObject();
            Place place = new Place();
            place.name = str(o, "name");
            place.address = str(o, "address");
            place.latitude = o.get("latitude").getAsDouble();
            place.longitude = o.get("longitude").getAsDouble();
            places.add(place);
        }
        for (JsonElement u : array(seed, "users")) {
            JsonObject o = u.getAsJsonObject();
            User user = new User();
            user.username = str(o, "username");
            user.password = str(o, "password");
            user.email = str(o, "email");
            user.entityId = str(o, "entity_id");
            user.entityType = o.has("entity_type") ? str(o, "entity_type") : "employee";
            user.uuid = str(o, "uuid");
            user.fname = str(o, "fname");
            user.lname = str(o, "lname");
            user.maskPhone = str(o, "mask_phone");
            user.mfa = o.has("mfa") && o.get("mfa").getAsBoolean();
            user.autoLogout = o.has("auto_logout") && o.get("auto_logout").getAsBoolean();
            for (JsonElement a : array(o, "access")) {
                user.access.add(a.getAsString());
            }
            users.put(user.username, user);
        }
        for (JsonElement emp : array(seed, "employees")) {
            JsonObject o = emp.getAsJsonObject();
            Employee e = new Employee();
            e.seed = o;
            e.id = str(o, "company_employee_id");
            e.fname = str(o, "fname");
            e.lname = str(o, "lname");
            e.companyId = o.get("company_id").getAsInt();
            e.groupJobs = o.has("job_by_group") && o.get("job_by_group").getAsInt() == 1;
            if (o.has("profile_image") && !o.get("profile_image").isJsonNull()) {
                e.profileData = str(o, "profile_image");
                e.profileRef = "profile_" + e.id + "_seed.png";
            }
            seedShifts(e, o);
            employees.put(e.id, e);
            seedLastPunch(e, o);
        }
    }

    private void seedLastPunch(Employee e, JsonObject o) {
        if (!o.has("last_punch")) {
            return;
        }
        JsonObject lp = o.getAsJsonObject("last_punch");
        Map<String, String> f = new LinkedHashMap<String, String>();
        f.put("company_employee_id", e.id);
        f.put("punch_type", str(lp, "status"));
        f.put("punch_time", String.valueOf(startedAt - 60L * (lp.has("minutes_ago") ? lp.get("minutes_ago").getAsLong() : 0)));
        f.put("uuid", str(lp, "uuid"));
        f.put("job_id", str(lp, "job_id"));
        f.put("break_id", str(lp, "break_id"));
        if (lp.has("latitude") && lp.has("longitude")) {
            f.put("latitude", lp.get("latitude").getAsString());
            f.put("longitude", lp.get("longitude").getAsString());
        }
        f.put("timezone", str(lp, "timezone"));
        Map<String, JsonElement> cf = new LinkedHashMap<String, JsonElement>();
        if (lp.has("custom_fields")) {
            for (Map.Entry<String, JsonElement> c : lp.getAsJsonObject("custom_fields").entrySet()) {
                cf.put(c.getKey(), c.getValue());
            }
        }
        // the seed punch moves the state like a received one, but is not listed in punches()
        storePunch(f, cf, "seed");
        punches.remove(punches.size() - 1);
        // a seeded break or clock-out keeps the work job of before
        String jobId = str(lp, "job_id");
        if (e.jobId == null && !jobId.isEmpty()) {
            setJob(e, jobId);
        }
    }

    private void seedShifts(Employee e, JsonObject o) {
        long threshold = o.has("early_clock_in_threshold") ? o.get("early_clock_in_threshold").getAsLong() : 0;
        JsonObject last = null;
        JsonObject next = null;
        for (JsonElement s : array(o, "shifts")) {
            JsonObject so = s.getAsJsonObject();
            long start = startedAt + 60L * so.get("start_minutes").getAsLong();
            long end = start + 60L * so.get("length_minutes").getAsLong();
            JsonObject shift = shift(str(so, "published_shift_id"), str(so, "shift_name"), start, end);
            e.shifts.add(shift);
            if (start <= startedAt && (last == null || start > last.get("start_timestamp").getAsLong())) {
                last = shift;
            }
            if (start > startedAt && (next == null || start < next.get("start_timestamp").getAsLong())) {
                next = shift;
            }
        }
        if (last != null) {
            e.workStart = 1000L * last.get("start_timestamp").getAsLong();
        }
        if (last == null && next == null) {
            e.nearestShift = null;
            return;
        }
        JsonObject main = next != null ? next : last;
        JsonObject nearest = shift(main.get("published_shift_id").getAsString(), main.get("shift_name").getAsString(),
                main.get("start_timestamp").getAsLong(), main.get("end_timestamp").getAsLong());
        if (last != null) {
            nearest.addProperty("last_shift_start_timestamp", last.get("start_timestamp").getAsLong());
            nearest.addProperty("last_shift_end_timestamp", last.get("end_timestamp").getAsLong());
        }
        if (next != null) {
            nearest.addProperty("next_shift_start_timestamp", next.get("start_timestamp").getAsLong());
            nearest.addProperty("next_shift_end_timestamp", next.get("end_timestamp").getAsLong());
            nearest.addProperty("next_shift_expanded_start_timestamp", next.get("start_timestamp").getAsLong() - threshold);
        }
        e.nearestShift = nearest;
    }

    /** An EmployeeShift with every field present (the app's Gson leaves absent ones null). */
    private static JsonObject shift(String id, String name, long start, long end) {
        return obj("published_shift_id", id, "shift_name", name,
                "start_timestamp", start, "end_timestamp", end,
                "last_shift_start_timestamp", 0, "last_shift_end_timestamp", 0,
                "next_shift_expanded_start_timestamp", 0, "next_shift_start_timestamp", 0,
                "next_shift_end_timestamp", 0);
    }

    // ── small helpers ────────────────────────────────────────────────────────

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private static long parseLong(String s, long fallback) {
        try {
            return Long.parseLong(s.trim());
        } catch (RuntimeException e) {
            Double d = parseDouble(s);
            return d == null ? fallback : d.longValue();
        }
    }

    private static Double parseDouble(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        try {
            double d = Double.parseDouble(s.trim().replace(',', '.'));
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format(Locale.ROOT, "%02x", x));
        }
        return sb.toString();
    }
}
