// Stub: stands in for the app's backend, which cannot be had here: the web service that APIClient and
// EvidenceService call, plus the S3 bucket for evidence photos, the Socrative SSO service and the Clever
// sign-in page. Started in-process by the tests (port 0 = a free port) and by the start command (3000).
// Data: stubs/server/seed.json (read from the working directory); what the app saves is kept in memory.
// - Sessions by cookie (_session_id), from POST /session.json (login and password in a form body), the Google
//   callback or the Clever page.
// - Google sign-in: the ID token "stub-google-token:<e-mail>" (what the Google sign-in stand-in issues)
//   signs in the seed teacher with that e-mail; any other token answers {"success": false}.
// - Downtime: GET / answers 200 {"status":"up"}, or after setDowntime("text") 503 with that text
//   (the expected uptime) as the body.
// - Failures answer a non-2xx status with {"data":null,"errors":[{"message":...}]}.
// - S3: path-style PUT/GET under /s3/<bucket>/<key> (the endpoint /evidence_session.json hands out);
//   signatures are not checked, aws-chunked bodies are decoded.
// - Socrative: POST /socrative/sso {"email","mc_id","api_key"} answers {"status":"success","url":...}.
// - Instabug (the feedback service): POST /instabug/bugs stores a report (type, message, token) in the table
//   instabug_bugs; GET /instabug/features answers the features payload with its hash in the If-Match header,
//   or 304 when the request's If-Match carries that hash.
package stubserver;

import com.google.gson.*;
import com.google.gson.internal.LazilyParsedNumber;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class StubServer {
    public static final String BUCKET = "evidence-uploads";
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, byte[]> s3 = new HashMap<>();
    private final Map<String, Long> sessions = new HashMap<>();
    private final Random random = new Random();
    private JsonObject db;
    private long nextId = 100000;
    private volatile String downtime;
    private String origin;

    private StubServer(int port) throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
    }

    /** Starts the server on localhost; port 0 picks a free port. */
    public static StubServer start(int port) {
        try {
            StubServer s = new StubServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) {
        System.out.println("Stub server at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 3000).baseUrl());
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://localhost:" + port(); }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    private volatile boolean evidenceSessionExpired;

    /** From now on /evidence_session.json hands out credentials that expired a minute ago (true). */
    public void setEvidenceSessionExpired(boolean expired) { evidenceSessionExpired = expired; }

    /** Puts the server into downtime with the expected-uptime text; null ends the downtime. */
    public void setDowntime(String expectedUptime) { downtime = expectedUptime; }

    /** A live stored table (teachers, classrooms, benchmarks, assessments, test_hashes, scores,
     *  score_progress, evidences, instabug_bugs), for tests to assert on. */
    public synchronized JsonArray table(String name) { return db.getAsJsonArray(name); }

    /** An S3 object stored under "<bucket>/<key>", or null. */
    public synchronized byte[] s3Object(String bucketAndKey) { return s3.get(bucketAndKey); }

    /** Reloads the seed data, dropping everything saved since. */
    public synchronized void reset() {
        evidenceSessionExpired = false;
        try {
            db = JsonParser.parseString(Files.readString(Paths.get("stubs/server/seed.json"))).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("No stubs/server/seed.json in " + Paths.get("").toAbsolutePath(), e);
        }
        s3.clear();
        db.remove("s3").getAsJsonObject().entrySet().forEach(e -> s3.put(e.getKey(), Base64.getDecoder().decode(e.getValue().getAsString())));
    }

    static final class Fail extends RuntimeException {
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            try {
                synchronized (this) {
                    String host = ex.getRequestHeaders().getFirst("Host");
                    origin = "http://" + (host != null ? host : "localhost:" + port());
                    route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath(), query(ex.getRequestURI().getRawQuery()), body);
                }
            } catch (RuntimeException e) {
                JsonArray errors = new JsonArray();
                errors.add(obj("message", e instanceof Fail ? e.getMessage() : e.toString()));
                json(ex, e instanceof Fail ? ((Fail) e).code : 400, obj("data", null, "errors", errors));
            }
        } catch (IOException ignored) {
        }
    }

    private void route(HttpExchange ex, String m, String p, Map<String, String> q, byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.UTF_8);
        if (p.startsWith("/s3/")) s3(ex, m, p.substring(4), body);
        else if (p.startsWith("/api/query_types/")) json(ex, 200, graphql(ex, text));
        else if (p.startsWith("/assessments/") && p.endsWith("/save_answers"))
            json(ex, 200, saveAnswers(ex, p.split("/")[2], JsonParser.parseString(text).getAsJsonObject()));
        else if (p.startsWith("/docs/")) {
            JsonObject a = first("assessments", x -> p.equals(s(x, "doc_url")));
            if (a == null) throw new Fail(404, "No document " + p);
            send(ex, 200, "application/pdf", pdf(s(a, "title")));
        } else if (p.equals("/")) { // the downtime probe
            if (downtime == null) json(ex, 200, obj("status", "up"));
            else send(ex, 503, "text/plain; charset=utf-8", downtime.getBytes(StandardCharsets.UTF_8));
        }
        else if (p.equals("/session.json")) { // the credentials come as a form body, never in the URL
            Map<String, String> f = query(text);
            signIn(ex, first("teachers", t -> s(t, "email").equalsIgnoreCase(f.getOrDefault("login", "")) && s(t, "password").equals(f.get("password"))));
        }
        else if (p.equals("/auth/google_id_token_adr/callback")) {
            String token = q.getOrDefault("id_token", ""), prefix = "stub-google-token:";
            signIn(ex, token.startsWith(prefix) ? teacherByEmail(token.substring(prefix.length())) : null);
        } else if (p.equals("/current_teacher.js")) {
            JsonObject t = teacher(ex);
            json(ex, 200, copyWithout(t, "password", "team_ids"));
        } else if (p.equals("/api/v1/reset_password")) {
            String email = q.getOrDefault("email", "");
            if (teacherByEmail(email) == null) throw new Fail(404, "No account with the e-mail " + email);
            json(ex, 200, obj("success", true, "message", "Password reset instructions were sent to " + email));
        } else if (p.equals("/evidence_session.json")) {
            teacher(ex);
            // an IP host keeps the AWS SDK on path-style requests (no <bucket>.localhost host names)
            json(ex, 200, obj("access_key_id", "STUBACCESSKEY", "secret_access_key", "stub-secret", "session_token", UUID.randomUUID().toString(),
                    "expiration", date(System.currentTimeMillis() + (evidenceSessionExpired ? -60_000L : 3600_000L)), "upload_bucket", BUCKET, "error", null,
                    "endpoint", origin.replace("://localhost", "://127.0.0.1") + "/s3", "region", "us-east-1"));
        } else if (p.equals("/socrative/sso")) {
            JsonElement email = JsonParser.parseString(text).getAsJsonObject().get("email");
            JsonObject t = teacherByEmail(email == null ? "" : email.getAsString());
            json(ex, t == null ? 404 : 200, obj("status", t == null ? "error" : "success", "url", t == null ? "" : origin + "/socrative/launch?mc_id=" + s(t, "id")));
        } else if (p.equals("/socrative/launch"))
            html(ex, 200, "Socrative (stand-in)", "<p>Signed in to Socrative as teacher " + q.get("mc_id") + ".</p>");
        else if (p.equals("/auth/clever")) { // Clever is a sign-in service; this page only signs in a seed teacher
            Map<String, String> f = query(text);
            JsonObject t = teacherByEmail(f.getOrDefault("email", ""));
            if (m.equals("GET")) html(ex, 200, "Clever sign-in (stand-in)", "<form method=\"post\" action=\"/auth/clever\">"
                    + "<input name=\"email\" placeholder=\"E-mail\"><input name=\"password\" type=\"password\" placeholder=\"Password\">"
                    + "<button type=\"submit\">Sign in with Clever</button></form>");
            else if (t == null || !s(t, "password").equals(f.get("password"))) html(ex, 401, "Clever sign-in (stand-in)", "<p>Wrong e-mail or password.</p>");
            else {
                ex.getResponseHeaders().add("Set-Cookie", newSession(t));
                html(ex, 200, "Clever sign-in (stand-in)", "<p>Signed in as " + s(t, "first_name") + " " + s(t, "last_name") + ".</p>");
            }
        } else if (p.equals("/instabug/bugs") && m.equals("POST")) { // the Instabug service: a report from its form
            JsonObject r = JsonParser.parseString(text).getAsJsonObject();
            json(ex, 200, put(newRow("instabug_bugs"), "type", s(r, "type"), "message", s(r, "message"), "token", s(r, "application_token")));
        } else if (p.equals("/instabug/features")) { // the app's features, 304 while If-Match holds their hash
            byte[] b = GSON.toJson(put(db.getAsJsonObject("instabug_features").deepCopy(), "application_package", q.get("application_package"))).getBytes(StandardCharsets.UTF_8);
            String hash = etag(b);
            ex.getResponseHeaders().add("If-Match", hash);
            if (hash.equals(ex.getRequestHeaders().getFirst("If-Match"))) send(ex, 304, "application/json; charset=utf-8", new byte[0]);
            else send(ex, 200, "application/json; charset=utf-8", b);
        } else throw new Fail(404, "Not found: " + m + " " + p);
    }

    // ---- sessions ----

    private void signIn(HttpExchange ex, JsonObject t) throws IOException {
        if (t != null) ex.getResponseHeaders().add("Set-Cookie", newSession(t));
        json(ex, t == null ? 401 : 200, t == null ? obj("success", false, "name", "", "error", "Invalid e-mail, password or token")
                : obj("success", true, "name", s(t, "first_name") + " " + s(t, "last_name")));
    }

    private String newSession(JsonObject t) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, n(t, "id"));
        return "_session_id=" + id + "; Path=/; HttpOnly";
    }

    private JsonObject teacher(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv[0].equals("_session_id") && kv.length == 2 && sessions.containsKey(kv[1])) return byId("teachers", sessions.get(kv[1]));
            }
        throw new Fail(401, "Not signed in");
    }

    private JsonObject teacherByEmail(String email) { return first("teachers", t -> s(t, "email").equalsIgnoreCase(email)); }

    // ---- GraphQL-like queries and mutations ----

    record Field(String key, String name, JsonObject args) {}

    private JsonObject graphql(HttpExchange ex, String text) {
        teacher(ex);
        List<Field> fields;
        try {
            fields = new Parser(text).fields();
        } catch (RuntimeException e) {
            throw new Fail(400, "Cannot parse the query: " + e);
        }
        JsonObject data = new JsonObject();
        for (Field f : fields) {
            JsonObject a = f.args, d = a.has("data") ? a.getAsJsonObject("data") : new JsonObject();
            switch (f.name) {
                case "teacher": {
                    JsonObject t = need("teachers", n(a, "id")), o = copyWithout(t, "password", "team_ids");
                    o.add("classrooms", classrooms(t, false, false));
                    data.add(f.key, o);
                    break;
                }
                case "teacher_classrooms":
                    data.add(f.key, classrooms(need("teachers", n(a, "teacher_id")), true, bool(a, "include_archived")));
                    break;
                case "classroom":
                    data.add(f.key, classroomOut(need("classrooms", n(a, "id")), true));
                    break;
                case "assessments": {
                    List<JsonObject> as = findAssessments(a);
                    if (as.isEmpty()) throw new Fail(404, "The test id " + s(a, a.has("access_hash") ? "access_hash" : "test_id") + " could not be found");
                    data.add(f.key, assessmentsOut(as));
                    break;
                }
                case "score_progress":
                    data.add(f.key, progressOut(findAssessments(a)));
                    break;
                case "store_evidence":
                    data.add(f.key, evidenceOut(storeEvidence(d)));
                    break;
                case "score_raw_score":
                    data.add(f.key, scoreRaw(d).deepCopy());
                    break;
                case "create_raw_score_assessment":
                    data.add(f.key, assessmentOut(storeRawAssessment(d)));
                    break;
                default:
                    throw new Fail(400, "Unknown field " + f.name);
            }
        }
        return obj("data", data);
    }

    /** The teacher's classrooms: own ones and those shared with one of the teacher's teams (team_id). */
    private JsonArray classrooms(JsonObject t, boolean deep, boolean archived) {
        JsonArray teams = t.has("team_ids") ? t.getAsJsonArray("team_ids") : new JsonArray(), out = new JsonArray();
        for (JsonObject c : all("classrooms", c -> (archived || !bool(c, "archived"))
                && (Objects.equals(n(c, "teacher_id"), n(t, "id")) || (c.has("team_id") && teams.contains(c.get("team_id"))))))
            out.add(classroomOut(c, deep));
        return out;
    }

    private JsonObject classroomOut(JsonObject c, boolean deep) {
        JsonObject o = copyWithout(c, "students", "objectives");
        JsonArray students = c.getAsJsonArray("students"), objectives = c.getAsJsonArray("objectives");
        long top = 0;
        for (JsonElement ob : objectives) if (n(ob.getAsJsonObject(), "objective_id") == null) top++;
        put(o, "total_objectives", top, "total_possible", top * students.size());
        if (!deep) return o;
        JsonArray st = new JsonArray(), as = new JsonArray(), bs = new JsonArray();
        for (JsonElement e : students) {
            JsonObject so = e.getAsJsonObject().deepCopy();
            so.add("evidences", evidencesOut(x -> Objects.equals(n(x, "student_id"), n(so, "id"))));
            st.add(so);
        }
        all("assessments", a -> Objects.equals(n(a, "classroom_id"), n(c, "id"))).forEach(a -> as.add(assessmentOut(a)));
        all("benchmarks", b -> Objects.equals(n(b, "classroom_id"), n(c, "id"))).forEach(b -> bs.add(b.deepCopy()));
        return put(o, "students", st, "objectives", objectives, "scale_levels", db.get("scale_levels"), "assessments", as, "benchmarks", bs);
    }

    private JsonArray assessmentsOut(List<JsonObject> as) {
        JsonArray arr = new JsonArray();
        as.forEach(x -> arr.add(assessmentOut(x)));
        return arr;
    }

    /** An assessment with its scores, evidences, test hash and benchmark. */
    private JsonObject assessmentOut(JsonObject a) {
        Long id = n(a, "id"), bid = n(a, "benchmark_id");
        JsonArray sc = new JsonArray();
        all("scores", x -> Objects.equals(n(x, "assessment_id"), id)).forEach(sc::add);
        JsonObject th = first("test_hashes", h -> s(h, "testable_type").equals("Benchmark") ? bid != null && bid.equals(n(h, "testable_id")) : id.equals(n(h, "testable_id")));
        return put(a.deepCopy(), "scores", sc, "evidences", evidencesOut(x -> Objects.equals(n(x, "assessment_id"), id)),
                "test_hash", th, "benchmark", bid == null ? null : byId("benchmarks", bid));
    }

    /** Evidences not archived; photo keys become URLs of this server's S3 path, size is the photo's. */
    private JsonArray evidencesOut(Predicate<JsonObject> p) {
        JsonArray out = new JsonArray();
        all("evidences", x -> !bool(x, "archived") && p.test(x)).forEach(x -> out.add(evidenceOut(x)));
        return out;
    }

    private JsonObject evidenceOut(JsonObject e) {
        JsonObject o = e.deepCopy();
        for (String k : new String[]{"url", "thumbnail_url"})
            if (!s(e, k).isEmpty() && !s(e, k).contains("://")) o.addProperty(k, origin + "/s3/" + BUCKET + "/" + s(e, k));
        byte[] b = s3.get(BUCKET + "/" + s(e, "url"));
        return put(o, "size", b == null ? "" : String.valueOf(b.length));
    }

    /** The assessments a filter names: an access hash (an assessment's or a benchmark's) or a test id. */
    private List<JsonObject> findAssessments(JsonObject a) {
        if (a.has("access_hash") && !a.get("access_hash").isJsonNull()) {
            String h = s(a, "access_hash");
            JsonObject b = first("benchmarks", x -> s(x, "default_access_hash").equals(h));
            return all("assessments", x -> b != null ? Objects.equals(n(x, "benchmark_id"), n(b, "id")) : s(x, "default_access_hash").equals(h));
        }
        String tid = s(a, "test_id");
        JsonObject th = first("test_hashes", h -> !tid.isEmpty() && s(h, "test_id").equalsIgnoreCase(tid));
        if (th == null) return List.of();
        return all("assessments", x -> Objects.equals(n(x, s(th, "testable_type").equals("Benchmark") ? "benchmark_id" : "id"), n(th, "testable_id")));
    }

    /** Progress is kept per student and gradable (its access hash), answers in item order. */
    private String gradableHash(List<JsonObject> as) {
        if (as.isEmpty()) return "";
        Long bid = n(as.get(0), "benchmark_id");
        return bid != null ? s(need("benchmarks", bid), "default_access_hash") : s(as.get(0), "default_access_hash");
    }

    private JsonArray progressOut(List<JsonObject> as) {
        String h = gradableHash(as);
        JsonArray out = new JsonArray();
        all("score_progress", x -> !h.isEmpty() && s(x, "access_hash").equals(h)).forEach(out::add);
        return out;
    }

    private JsonObject storeEvidence(JsonObject d) {
        JsonObject e;
        if (n(d, "id") != null) e = need("evidences", n(d, "id"));
        else if (student(n(d, "student_id")) == null) throw new Fail(422, "Unknown student " + d.get("student_id"));
        else e = put(newRow("evidences"), "created_at", date(System.currentTimeMillis()), "url", "", "thumbnail_url", "",
                "friendly_url", "", "note", "", "mime_type", "", "benchmarks_id", null);
        d.entrySet().forEach(x -> { if (!x.getKey().equals("id")) e.add(x.getKey(), x.getValue()); });
        return put(e, "updated_at", date(System.currentTimeMillis()));
    }

    private JsonObject scoreRaw(JsonObject d) {
        JsonObject a = need("assessments", n(d, "assessment_id")), st = student(n(d, "student_id"));
        if (st == null || !Objects.equals(classroomOf(st), n(a, "classroom_id"))) throw new Fail(422, "Unknown student " + d.get("student_id") + " for this assessment");
        JsonObject sc = n(d, "id") != null ? need("scores", n(d, "id")) : null;
        if (sc != null && !Objects.equals(n(sc, "assessment_id"), n(a, "id"))) throw new Fail(422, "Score " + n(d, "id") + " is not on this assessment");
        return putScore(a, n(st, "id"), n(d, "score").intValue(), null, sc);
    }

    private JsonObject scoreOf(JsonObject a, Long student) {
        return first("scores", x -> Objects.equals(n(x, "assessment_id"), n(a, "id")) && Objects.equals(n(x, "student_id"), student));
    }

    /** Creates or updates the student's current score on the assessment; the scale level comes from the cut scores. */
    private JsonObject putScore(JsonObject a, Long student, int value, JsonArray itemScores, JsonObject sc) {
        if (sc == null) sc = scoreOf(a, student);
        if (sc == null) sc = put(newRow("scores"), "score_notes", new JsonArray(), "parent_score_id", null);
        Long level = levelFor(a, value);
        String now = date(System.currentTimeMillis());
        if (itemScores != null) for (JsonElement i : itemScores) i.getAsJsonObject().add("score_id", sc.get("id"));
        if (s(a, "given_on").isEmpty()) a.addProperty("given_on", now);
        return put(sc, "assessment_id", n(a, "id"), "student_id", student, "value", value, "current", true, "scale_level_id", level,
                "calculated_scale_level_id", level, "updated_at", now, "item_scores", itemScores != null ? itemScores : new JsonArray());
    }

    /** The level id of the first cut score (highest threshold first) that the value reaches. */
    static Long levelFor(JsonObject a, int value) {
        String raw = s(a, "cut_scores");
        long best = -1, level = -1;
        if (raw.length() > 2)
            for (String pair : raw.substring(1, raw.length() - 1).split(",")) {
                String[] kv = pair.replace("\"", "").split("=>");
                long threshold = Long.parseLong(kv[1].trim());
                if (value >= threshold && threshold > best) { best = threshold; level = Long.parseLong(kv[0].trim()); }
            }
        return level < 0 ? null : level;
    }

    private JsonObject storeRawAssessment(JsonObject d) {
        JsonObject c = need("classrooms", n(d, "classroom_id")), a;
        if (n(d, "id") != null) a = need("assessments", n(d, "id"));
        else {
            String hash, tid;
            do hash = code("abcdefghijklmnopqrstuvwxyz0123456789", 12); while (findAssessments(obj("access_hash", hash)).size() > 0);
            do tid = code("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6); while (findAssessments(obj("test_id", tid)).size() > 0);
            a = put(newRow("assessments"), "default_access_hash", hash, "material", null, "benchmark_id", null, "given_on", null,
                    "parent_assessment_id", null, "doc", null, "doc_url", "", "notes", "", "score_type", 0,
                    "sequence", table("assessments").size(), "assessment_items", new JsonArray());
            put(newRow("test_hashes"), "test_id", tid, "testable_type", "Assessment", "testable_id", n(a, "id"), "expiration_date", null);
        }
        a.add("classroom_id", c.get("id"));
        for (String k : new String[]{"title", "total_score", "objective_id", "notes"}) if (d.has(k)) a.add(k, d.get(k));
        // thresholds from the lowest scale level up: 0, near mastery, mastery, exceeds mastery
        List<JsonObject> levels = new ArrayList<>();
        db.getAsJsonArray("scale_levels").forEach(l -> levels.add(l.getAsJsonObject()));
        levels.sort(Comparator.comparing(l -> n(l, "order")));
        List<String> cuts = new ArrayList<>();
        String[] keys = {null, "near_mastery_score", "mastery_score", "exceeds_mastery_score"};
        for (int i = 0; i < Math.min(levels.size(), keys.length); i++)
            if (i == 0 || d.has(keys[i])) cuts.add(0, "\"" + s(levels.get(i), "id") + "\"=>\"" + (i == 0 ? "0" : s(d, keys[i])) + "\"");
        put(a, "cut_scores", "{" + String.join(", ", cuts) + "}", "updated_at", date(System.currentTimeMillis()));
        if (n(d, "default_score") != null) // "score all": each student without a score gets this one
            for (JsonElement st : c.getAsJsonArray("students"))
                if (scoreOf(a, n(st.getAsJsonObject(), "id")) == null) putScore(a, n(st.getAsJsonObject(), "id"), n(d, "default_score").intValue(), null, null);
        return a;
    }

    private String code(String alphabet, int length) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < length; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return b.toString();
    }

    // ---- save_answers: grade against the answer key ----

    private JsonObject saveAnswers(HttpExchange ex, String hash, JsonObject body) {
        teacher(ex);
        List<JsonObject> as = findAssessments(obj("access_hash", URLDecoder.decode(hash, StandardCharsets.UTF_8)));
        if (as.isEmpty()) throw new Fail(404, "No assessment with the access hash " + hash);
        String custom = body.get("student_id").getAsString();
        JsonObject st = null;
        for (JsonElement e : need("classrooms", n(as.get(0), "classroom_id")).getAsJsonArray("students"))
            if (s(e.getAsJsonObject(), "custom_id").equals(custom)) st = e.getAsJsonObject();
        if (st == null) throw new Fail(404, "No student with the id " + custom + " in this classroom");
        Long sid = n(st, "id");
        JsonElement raw = body.get("answers");
        JsonArray answers = raw.isJsonArray() ? raw.getAsJsonArray() : JsonParser.parseString(raw.getAsString()).getAsJsonArray(), kept = new JsonArray();
        // the answers follow the items: assessment by assessment, each in seq order
        List<JsonObject> items = new ArrayList<>();
        Map<JsonObject, JsonObject> owner = new HashMap<>(), graded = new LinkedHashMap<>();
        for (JsonObject a : as) {
            List<JsonObject> own = new ArrayList<>();
            a.getAsJsonArray("assessment_items").forEach(i -> { own.add(i.getAsJsonObject()); owner.put(i.getAsJsonObject(), a); });
            own.sort(Comparator.comparing(i -> n(i, "seq")));
            items.addAll(own);
        }
        boolean complete = true;
        for (int k = 0; k < items.size(); k++) {
            JsonElement ans = k < answers.size() ? answers.get(k) : new JsonPrimitive("");
            kept.add(ans);
            JsonObject item = items.get(k);
            Long itemId = ans.isJsonObject() ? n(ans.getAsJsonObject(), "ASSESSMENT_ITEM_ID") : null;
            for (JsonObject i : items) if (itemId != null && itemId.equals(n(i, "id"))) item = i;
            int max = n(item, "points") == null ? 1 : n(item, "points").intValue();
            Integer points;
            String answer;
            if (ans.isJsonObject()) { // a TEI answer {"RESPONSE": ..., "SCORE": n|null}
                JsonElement score = ans.getAsJsonObject().get("SCORE");
                points = score == null || score.isJsonNull() ? null : Math.max(0, Math.min(max, score.getAsInt()));
                answer = ans.toString();
            } else {
                answer = ans.isJsonNull() ? "" : norm(ans.getAsString());
                if (!s(item, "answer").isEmpty()) points = !answer.isEmpty() && answer.equals(norm(s(item, "answer"))) ? max : 0;
                else points = answer.matches("\\d+") ? Math.min(max, Integer.parseInt(answer)) : null; // rubric bubbles
            }
            complete &= points != null;
            graded.put(item, obj("id", nextId++, "updated_at", date(System.currentTimeMillis()), "answer", answer, "points", points, "assessment_item_id", n(item, "id")));
        }
        String h = gradableHash(as);
        all("score_progress", x -> s(x, "access_hash").equals(h) && Objects.equals(n(x, "student_id"), sid)).forEach(table("score_progress")::remove);
        for (JsonObject a : as) {
            JsonArray its = new JsonArray();
            int total = 0;
            for (Map.Entry<JsonObject, JsonObject> g : graded.entrySet())
                if (owner.get(g.getKey()) == a) {
                    its.add(g.getValue());
                    total += s(g.getValue(), "points").isEmpty() ? 0 : n(g.getValue(), "points");
                }
            if (complete) putScore(a, sid, total, its, null);
            else if (scoreOf(a, sid) != null) table("scores").remove(scoreOf(a, sid));
        }
        if (!complete) // an answer still needs grading: keep the answers as the student's progress
            put(newRow("score_progress"), "access_hash", h, "student_id", sid, "answers", kept, "updated_at", date(System.currentTimeMillis()));
        return obj("data", obj("assessments", assessmentsOut(as), "score_progress", progressOut(as)));
    }

    /** Compares bubble answers: upper case, True/False as T/F, marks in alphabetical order. */
    static String norm(String answer) {
        char[] c = answer.trim().toUpperCase().replace("TRUE", "T").replace("FALSE", "F").toCharArray();
        Arrays.sort(c);
        return new String(c);
    }

    // ---- S3 ----

    private void s3(HttpExchange ex, String m, String key, byte[] body) throws IOException {
        // Only PUT and GET are served here. Any other method, such as DELETE or HEAD, gets the 404
        // NoSuchKey answer, unlike S3, which deletes the object or returns its headers.
        if (m.equals("PUT")) {
            String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256"), enc = ex.getRequestHeaders().getFirst("Content-Encoding");
            if ((sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"))) body = unchunk(body);
            // The bucket name is never checked: the whole path after /s3/ is the stored key, under
            // any bucket. S3 would answer 404 NoSuchBucket for a bucket that does not exist.
            s3.put(key, body);
            ex.getResponseHeaders().add("ETag", etag(body));
            send(ex, 200, "text/plain", new byte[0]);
        } else if (m.equals("GET") && s3.containsKey(key)) {
            ex.getResponseHeaders().add("ETag", etag(s3.get(key)));
            // The content type is taken from the key's ending, image/png for ".png" and image/jpeg
            // for anything else. S3 instead returns the Content-Type that was stored with the
            // object at PUT.
            send(ex, 200, key.endsWith(".png") ? "image/png" : "image/jpeg", s3.get(key));
        } else send(ex, 404, "application/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code><Key>" + key + "</Key></Error>").getBytes(StandardCharsets.UTF_8));
    }

    /** Decodes an aws-chunked body: "<hex size>;chunk-signature=...\r\n<data>\r\n" ... "0;...\r\n\r\n". */
    static byte[] unchunk(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0, eol, size; i < b.length; i = eol + 2 + size + 2) {
            for (eol = i; b[eol] != '\r'; ) eol++;
            size = Integer.parseInt(new String(b, i, eol - i, StandardCharsets.US_ASCII).split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(b, eol + 2, size);
        }
        return out.toByteArray();
    }

    static String etag(byte[] b) {
        try {
            StringBuilder h = new StringBuilder("\"");
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) h.append(String.format("%02x", x));
            return h.append('"').toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the query-text parser: root fields with alias, arguments and data: { key: value ... } ----

    static final class Parser {
        final String s;
        int i;

        Parser(String s) { this.s = s; }

        boolean at(char c) {
            while (i < s.length() && (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ',')) i++;
            return i < s.length() && s.charAt(i) == c;
        }

        String word() {
            at(' ');
            int b = i;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_-.+".indexOf(s.charAt(i)) >= 0)) i++;
            return s.substring(b, i);
        }

        List<Field> fields() {
            if (!at('{')) { word(); word(); } // "query Name" / "mutation Name"
            if (!at('{')) throw new IllegalStateException("no selection");
            i++;
            List<Field> out = new ArrayList<>();
            while (!at('}')) {
                String name = word(), key = name;
                if (at(':')) { i++; name = word(); }
                if (name.isEmpty()) throw new IllegalStateException("field expected at " + i);
                JsonObject args = new JsonObject();
                if (at('(')) { i++; args = object(')'); }
                // A selection set is skipped whole, so each field's answer carries the full object
                // the server builds. GraphQL returns only the selected fields.
                if (at('{')) skip();
                out.add(new Field(key, name, args));
            }
            return out;
        }

        JsonObject object(char end) {
            JsonObject o = new JsonObject();
            while (!at(end)) {
                String k = word();
                if (k.isEmpty() || !at(':')) throw new IllegalStateException("argument expected at " + i);
                i++;
                o.add(k, value());
            }
            i++;
            return o;
        }

        /**
         * Lists, variables ($name) and block strings are not read. At '[' or '$', word() returns
         * an empty string, and the next argument then throws "argument expected". A block string
         * ends at its second quote and fails the same way. GraphQL accepts all three.
         */
        JsonElement value() {
            if (at('"')) {
                StringBuilder b = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char c = s.charAt(i);
                    if (c == '\n' || c == '\r') throw new IllegalStateException("line break in a string at " + i); // as GraphQL: escaped only
                    if (c == '\\') { c = s.charAt(++i); c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c; }
                    b.append(c);
                }
                i++;
                return new JsonPrimitive(b.toString());
            }
            if (at('{')) { i++; return object('}'); }
            String w = word(); // empty when the value was left out ("test_id: ")
            if (w.equals("null")) return JsonNull.INSTANCE;
            if (w.equals("true") || w.equals("false")) return new JsonPrimitive(Boolean.parseBoolean(w));
            // A number with an exponent, such as 1e3, does not match this pattern and is kept as
            // the string "1e3". GraphQL reads it as a float.
            return w.matches("-?\\d+(\\.\\d+)?") ? new JsonPrimitive(new LazilyParsedNumber(w)) : new JsonPrimitive(w);
        }

        void skip() {
            int depth = 0;
            do {
                char c = s.charAt(i++);
                if (c == '"') { while (s.charAt(i) != '"') i += s.charAt(i) == '\\' ? 2 : 1; i++; }
                else if (c == '{') depth++;
                else if (c == '}') depth--;
            } while (depth > 0);
        }
    }

    // ---- data helpers ----

    /** A new object from key-value pairs; values become JSON (null, strings, numbers, booleans, trees). */
    static JsonObject obj(Object... kv) { return put(new JsonObject(), kv); }

    static JsonObject put(JsonObject o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? ((JsonElement) kv[i + 1]).deepCopy() : GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static Long n(JsonObject o, String k) {
        JsonElement e = o.get(k);
        try {
            return e == null || e.isJsonNull() ? null : e.getAsLong();
        } catch (RuntimeException x) {
            throw new Fail(422, k + " must be a number");
        }
    }

    static boolean bool(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); }

    private List<JsonObject> all(String table, Predicate<JsonObject> p) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray(table)) if (p.test(e.getAsJsonObject())) out.add(e.getAsJsonObject());
        return out;
    }

    private JsonObject first(String table, Predicate<JsonObject> p) {
        List<JsonObject> l = all(table, p);
        return l.isEmpty() ? null : l.get(0);
    }

    private JsonObject byId(String table, Long id) { return first(table, x -> id != null && id.equals(n(x, "id"))); }

    private JsonObject need(String table, Long id) {
        JsonObject o = byId(table, id);
        if (o == null) throw new Fail(404, "No " + table.replaceAll("s$", "") + " with the id " + id);
        return o;
    }

    private JsonObject newRow(String table) {
        JsonObject o = obj("id", nextId++);
        table(table).add(o);
        return o;
    }

    private JsonObject student(Long id) {
        for (JsonObject c : all("classrooms", x -> true))
            for (JsonElement e : c.getAsJsonArray("students")) if (Objects.equals(n(e.getAsJsonObject(), "id"), id)) return e.getAsJsonObject();
        return null;
    }

    private Long classroomOf(JsonObject student) {
        JsonObject c = first("classrooms", x -> x.getAsJsonArray("students").contains(student));
        return c == null ? null : n(c, "id");
    }

    static JsonObject copyWithout(JsonObject o, String... keys) {
        JsonObject c = o.deepCopy();
        for (String k : keys) c.remove(k);
        return c;
    }

    /** Dates as the app's Gson reads them: "yyyy-MM-dd HH:mm:ss zzz". */
    static String date(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null && !raw.isEmpty())
            for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        return q;
    }

    static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static void html(HttpExchange ex, int code, String title, String body) throws IOException {
        send(ex, code, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    /** A one-page PDF showing the assessment's title (the assessment document). */
    static byte[] pdf(String title) {
        String text = "BT /F1 18 Tf 72 720 Td (" + title.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objs = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 612 792]/Contents 4 0 R/Resources<</Font<</F1 5 0 R>>>>>>",
                "<</Length " + text.length() + ">>stream\n" + text + "\nendstream", "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n"), x = new StringBuilder();
        for (int k = 0; k < objs.length; k++) {
            x.append(String.format("%010d 00000 n \n", b.length()));
            b.append(k + 1).append(" 0 obj\n").append(objs[k]).append("\nendobj\n");
        }
        int start = b.length();
        b.append("xref\n0 6\n0000000000 65535 f \n").append(x).append("trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n").append(start).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
