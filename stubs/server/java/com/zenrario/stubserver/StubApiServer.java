// Stand-in for the app's API server (not the real server): logins, doctors, photos, campaign videos, counts and reports.
package com.zenrario.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.Type;
import java.net.*;
import java.nio.file.*;
import java.time.*;
import java.time.format.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.*;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the app's API under http://127.0.0.1:port/api/. Data comes from the JSON files in stubs/server/data
 * (or the folder named by the system property "stubserver.data") and lives in memory while the server runs.
 * Photos, generated campaign videos and report files go to a temp folder made at start and removed by stop().
 */
public class StubApiServer {
    static final String REQUEST_TOKEN = "TazlocTrioPE";
    static final String FFMPEG = "/usr/bin/ffmpeg";
    static final Set<String> API = Set.of("login", "logout", "doctor_list", "add_doctor", "update_doctor",
            "update_video_count", "content_list", "dashboard_report", "download_report", "download_report_range");
    static final String[] REPORT_KEYS = {"total_count", "username", "generaltotal", "endototal", "cardiologisttotal",
            "consultingtotal", "othertotal"};
    static final String CSV_HEADER = "BE Name,Total HCPs,General Practitioner,Endo./Diabetologist,Cardiologist,"
            + "Consulting Physician,Other";
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-uuuu");
    static final String PRIVACY = """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width, initial-scale=1">
            <title>Privacy Policy</title></head>
            <body><h1>Privacy Policy</h1>
            <p>Tazloc Trio PE keeps the doctor details, photos and videos you make only to create and share
            the campaign videos, and counts the videos made for reports.</p>
            <p>This page is served by the stand-in server used for development and testing.</p>
            </body></html>
            """;
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    static class User { String uid, name, user_name, password, me_hq, me_region, me_grade; }
    static class Doctor { String uid; int doctor_id; String name, hospital, city, address, mobile, speciality, consent, valentine, photo; }
    static class Campaign { String name, prefix, languages; int width, height, seconds = 2, fps = 25; }
    static class Content { int content_id; String content_name; List<String> video_ids; }
    record Count(String uid, int doctorId, String videoId, String consent, long time) {}
    record Upload(String fileName, byte[] bytes) {}
    record Request(Map<String, String> params, Map<String, Upload> files, String base, String token) {
        String param(String key) { return params.getOrDefault(key, "").trim(); }
        int intParam(String key, int fallback) {
            try { return Integer.parseInt(param(key)); } catch (NumberFormatException e) { return fallback; }
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Path tempDir, photoDir, videoDir, reportDir;
    private final List<User> users;
    private final List<Doctor> doctors;
    private final JsonObject config;
    private final List<Campaign> campaigns;
    private final List<Content> contents;
    private final List<Count> counts = new ArrayList<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Object> videoLocks = new ConcurrentHashMap<>();
    private final AtomicInteger fileSeq = new AtomicInteger();
    private int nextDoctorId = 1;

    public static StubApiServer start(int port) {
        try {
            return new StubApiServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        StubApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println(s.getBaseUrl());
    }

    private StubApiServer(int port) throws IOException {
        Path data = findDataDir();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        users = read(data.resolve("users.json"), new TypeToken<List<User>>() {}.getType());
        doctors = read(data.resolve("doctors.json"), new TypeToken<List<Doctor>>() {}.getType());
        config = read(data.resolve("app_config.json"), JsonObject.class);
        campaigns = read(data.resolve("campaigns.json"), new TypeToken<List<Campaign>>() {}.getType());
        contents = read(data.resolve("contents.json"), new TypeToken<List<Content>>() {}.getType());
        tempDir = Files.createTempDirectory("stubserver");
        photoDir = Files.createDirectory(tempDir.resolve("photos"));
        reportDir = Files.createDirectory(tempDir.resolve("reports"));
        String videoCache = System.getProperty("stubserver.videos");   // optional folder kept between runs
        videoDir = Files.createDirectories(videoCache != null ? Path.of(videoCache) : tempDir.resolve("videos"));
        for (Doctor d : doctors) {
            nextDoctorId = Math.max(nextDoctorId, d.doctor_id + 1);
            if (d.photo != null && !d.photo.isEmpty() && !d.photo.startsWith("http")) drawPhoto(photoDir.resolve(d.photo));
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-api-server");
            t.setDaemon(true);
            return t;
        });
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort() + "/api/"; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try (Stream<Path> files = Files.walk(tempDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
        }
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            String p = path.startsWith("/api/") ? path.substring(5) : "";
            if (p.startsWith("photos/")) {
                serveFile(ex, photoDir, p.substring(7), "image/jpeg");
            } else if (p.startsWith("reports/")) {
                serveFile(ex, reportDir, p.substring(8), "text/csv");
            } else if (p.equals("privacy.html")) {
                send(ex, 200, "text/html; charset=utf-8", PRIVACY.getBytes(UTF_8));
            } else if (p.startsWith("videos/") || API.contains(p)) {
                Request r = parse(ex);
                boolean video = p.startsWith("videos/");
                String uid = tokens.get(r.token());
                if (!REQUEST_TOKEN.equals(ex.getRequestHeaders().getFirst("Request-Token"))) {
                    json(ex, video ? 403 : 200, status(4, "Invalid request"));
                } else if (!p.equals("login") && uid == null) {
                    json(ex, video ? 403 : 200, status(8, "Session expired, please login again"));
                } else if (video) {
                    serveVideo(ex, p.substring(7));
                } else {
                    JsonObject answer;
                    synchronized (this) { answer = api(p, r, uid); }
                    json(ex, 200, answer);
                }
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private JsonObject api(String path, Request r, String uid) throws IOException {
        switch (path) {
            case "login": return login(r);
            case "logout":
                tokens.remove(r.token());
                return status(1, "Logout successful");
            case "doctor_list": return doctorList(r, uid);
            case "add_doctor": return addDoctor(r, uid);
            case "update_doctor": return updateDoctor(r, uid);
            case "update_video_count": return updateVideoCount(r, uid);
            case "content_list": return contentList();
            case "dashboard_report": return dashboardReport(r);
            default: return downloadReport(r, path.equals("download_report_range"));
        }
    }

    // ---- endpoints ----

    private JsonObject login(Request r) {
        User u = users.stream().filter(x -> x.user_name.equalsIgnoreCase(r.param("username"))).findFirst().orElse(null);
        if (u == null || !u.password.equals(r.param("password"))) return status(4, "Invalid username or password");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.uid);
        JsonObject d = new JsonObject();
        d.addProperty("uid", u.uid);
        d.addProperty("name", u.name);
        d.addProperty("user_name", u.user_name);
        d.addProperty("auth_token", token);
        d.addProperty("doctor_count", doctorsOf(u.uid).size());
        d.addProperty("me_hq", u.me_hq);
        d.addProperty("me_region", u.me_region);
        d.addProperty("me_grade", u.me_grade);
        JsonObject o = status(1, "Login successful");
        o.add("data", d);
        return o;
    }

    private JsonObject doctorList(Request r, String uid) {
        List<Doctor> mine = doctorsOf(uid);
        int page = r.intParam("page", -1), limit = r.intParam("limit", -1);
        if (limit > 0) {
            int from = Math.min((Math.max(page, 1) - 1) * limit, mine.size());
            mine = mine.subList(from, Math.min(from + limit, mine.size()));
        }
        JsonObject o = status(1, mine.isEmpty() ? "No doctors found" : "Doctor list");
        JsonArray list = new JsonArray();
        mine.forEach(d -> list.add(doctorJson(d, r.base())));
        o.add("data", list);
        for (Map.Entry<String, JsonElement> e : config.entrySet()) o.add(e.getKey(), e.getValue().deepCopy());
        String privacy = config.get("account_privacy_policy").getAsString();
        o.addProperty("account_privacy_policy", privacy.startsWith("http") ? privacy : r.base() + privacy);
        return o;
    }

    private JsonObject addDoctor(Request r, String uid) throws IOException {
        if (r.param("name").isEmpty()) return status(4, "Please enter the doctor's name");
        Doctor d = new Doctor();
        d.uid = uid;
        d.doctor_id = nextDoctorId++;
        d.consent = "1";
        d.valentine = "";
        d.speciality = d.hospital = d.city = d.address = d.mobile = d.photo = "";
        applyParams(d, r);
        doctors.add(d);
        return withData(status(1, "Doctor added successfully"), doctorJson(d, r.base()));
    }

    private JsonObject updateDoctor(Request r, String uid) throws IOException {
        Doctor d = findDoctor(uid, r.intParam("doctor_id", -1));
        if (d == null) return status(4, "Doctor not found");
        // Completing the speciality step counts as consent (the app sends none and asks again while it is empty).
        if (!r.param("speciality").isEmpty() && (d.consent == null || d.consent.isEmpty() || d.consent.equals("0"))) {
            d.consent = "1";
        }
        applyParams(d, r);
        return withData(status(1, "Doctor updated successfully"), doctorJson(d, r.base()));
    }

    private void applyParams(Doctor d, Request r) throws IOException {
        for (String key : List.of("name", "speciality", "hospital", "city", "address", "mobile", "consent", "valentine")) {
            String v = r.param(key);
            if (v.isEmpty()) continue;
            switch (key) {
                case "name" -> d.name = v;
                case "speciality" -> d.speciality = v;
                case "hospital" -> d.hospital = v;
                case "city" -> d.city = v;
                case "address" -> d.address = v;
                case "mobile" -> d.mobile = v;
                case "consent" -> d.consent = v;
                default -> d.valentine = v;
            }
        }
        Upload photo = r.files().get("photo");
        if (photo != null && photo.bytes().length > 0) {
            d.photo = "doctor_" + d.doctor_id + "_" + fileSeq.incrementAndGet() + ".jpg";
            Files.write(photoDir.resolve(d.photo), photo.bytes());
        }
    }

    private JsonObject updateVideoCount(Request r, String uid) {
        Doctor d = findDoctor(uid, r.intParam("doctor_id", -1));
        if (d == null) return status(4, "Doctor not found");
        if (r.param("video_id").isEmpty()) return status(4, "Video not found");
        counts.add(new Count(uid, d.doctor_id, r.param("video_id"), r.param("consent"), System.currentTimeMillis()));
        return status(1, "Video count updated");
    }

    private JsonObject contentList() {
        JsonArray list = new JsonArray();
        for (Content c : contents) {
            JsonObject o = new JsonObject();
            o.addProperty("content_id", c.content_id);
            o.addProperty("content_name", c.content_name);
            list.add(o);
        }
        return withData(status(1, "Content list"), list);
    }

    private JsonObject dashboardReport(Request r) {
        List<String[]> rows;
        try {
            rows = report(r, false);
        } catch (IllegalArgumentException e) {
            return status(4, e.getMessage());
        }
        JsonArray list = new JsonArray();
        for (String[] row : rows) {
            JsonObject o = new JsonObject();
            for (int i = 0; i < REPORT_KEYS.length; i++) o.addProperty(REPORT_KEYS[i], row[i]);
            list.add(o);
        }
        return withData(status(1, rows.isEmpty() ? "No data found" : "Dashboard report"), list);
    }

    private JsonObject downloadReport(Request r, boolean range) throws IOException {
        List<String[]> rows;
        try {
            rows = report(r, range);
        } catch (IllegalArgumentException e) {
            return status(4, e.getMessage());
        }
        StringBuilder csv = new StringBuilder(CSV_HEADER).append("\r\n");
        for (String[] row : rows) {   // BE name first, as in the app's table
            csv.append(csvCell(row[1])).append(',').append(row[0]);
            for (int i = 2; i < row.length; i++) csv.append(',').append(row[i]);
            csv.append("\r\n");
        }
        String name = "report_" + r.param("content_id") + "_"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + "_" + fileSeq.incrementAndGet() + ".csv";
        Files.writeString(reportDir.resolve(name), csv, UTF_8);
        JsonObject o = status(1, "Report generated");
        o.addProperty("data", r.base() + "reports/" + name);
        return o;
    }

    /** Per user: distinct doctors with a counted video of the content in the range, in total and by speciality. */
    private List<String[]> report(Request r, boolean needRange) {
        Content content = contents.stream().filter(c -> String.valueOf(c.content_id).equals(r.param("content_id")))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("Please select a content"));
        LocalDate from = day(r.param("from_date")), to = day(r.param("to_date"));
        if (needRange && (from == null || to == null)) throw new IllegalArgumentException("Please select from and to date");
        if (from != null && to != null && from.isAfter(to)) throw new IllegalArgumentException("From date must not be after to date");
        Set<String> ids = new HashSet<>();
        for (String range : content.video_ids) {
            String[] ends = range.split("-");
            for (int i = Integer.parseInt(ends[0]); i <= Integer.parseInt(ends[ends.length - 1]); i++) ids.add(String.valueOf(i));
        }
        List<String[]> rows = new ArrayList<>();
        for (User u : users) {
            int[] n = new int[5];   // general, endo, cardiologist, consulting, other
            Set<Integer> seen = new HashSet<>();
            for (Count c : counts) {
                LocalDate when = Instant.ofEpochMilli(c.time()).atZone(ZoneId.systemDefault()).toLocalDate();
                if (!c.uid().equals(u.uid) || !ids.contains(c.videoId()) || (from != null && when.isBefore(from))
                        || (to != null && when.isAfter(to)) || !seen.add(c.doctorId())) continue;
                Doctor d = findDoctor(u.uid, c.doctorId());
                n[group(d == null ? "" : d.speciality)]++;
            }
            rows.add(new String[]{String.valueOf(seen.size()), u.user_name, String.valueOf(n[0]), String.valueOf(n[1]),
                    String.valueOf(n[2]), String.valueOf(n[3]), String.valueOf(n[4])});
        }
        return rows;
    }

    static int group(String speciality) {
        return switch (speciality == null ? "" : speciality.trim().toLowerCase(Locale.ROOT)) {
            case "general practitioner" -> 0;
            case "endo./diabetologist" -> 1;
            case "cardiologist" -> 2;
            case "consulting physician" -> 3;
            default -> 4;
        };
    }

    static LocalDate day(String text) {
        if (text.isEmpty()) return null;
        try {
            return LocalDate.parse(text, DAY);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Invalid date: " + text);
        }
    }

    // ---- files and videos ----

    private void serveFile(HttpExchange ex, Path dir, String name, String type) throws IOException {
        Path f = dir.resolve(name);
        if (!name.matches("[A-Za-z0-9_][A-Za-z0-9_.-]*") || !Files.isRegularFile(f)) {
            send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, Files.size(f));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f, out);
        }
    }

    /** Campaign videos are made on first request with ffmpeg, in the same format as the app's intro clips
     *  (h264 yuv420p 25 fps, aac 44100 Hz stereo, the clip's size), so the app can join them with "-c copy". */
    private void serveVideo(HttpExchange ex, String name) throws IOException, InterruptedException {
        Campaign c = campaignFor(name);
        if (c == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
            return;
        }
        Path f = videoDir.resolve(name);
        synchronized (videoLocks.computeIfAbsent(name, k -> new Object())) {
            if (!Files.exists(f)) makeVideo(c, f);
        }
        serveFile(ex, videoDir, name, "video/mp4");
    }

    private Campaign campaignFor(String name) {
        for (Campaign c : campaigns) {
            String prefix = c.prefix == null ? "" : config.get(c.prefix).getAsString();
            if (c.languages == null) {
                if (name.equals(prefix + c.name)) return c;
                continue;
            }
            for (JsonElement lang : config.getAsJsonArray(c.languages)) {
                if (name.equals(prefix + c.name.replace("{lang}", lang.getAsString()))) return c;
            }
        }
        return null;
    }

    static void makeVideo(Campaign c, Path out) throws IOException, InterruptedException {
        Path part = out.resolveSibling(out.getFileName() + ".part.mp4");
        Process p = new ProcessBuilder(FFMPEG, "-y", "-v", "error",
                "-f", "lavfi", "-i", "testsrc=s=" + c.width + "x" + c.height + ":r=" + c.fps,
                "-f", "lavfi", "-i", "sine=r=44100", "-t", String.valueOf(c.seconds),
                "-c:v", "libx264", "-pix_fmt", "yuv420p", "-preset", "ultrafast",
                "-c:a", "aac", "-ar", "44100", "-ac", "2", part.toString()).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes(), UTF_8);
        if (!p.waitFor(10, TimeUnit.MINUTES) || p.exitValue() != 0) {
            Files.deleteIfExists(part);
            throw new IOException("ffmpeg failed for " + out.getFileName() + ": " + log);
        }
        Files.move(part, out, StandardCopyOption.REPLACE_EXISTING);
    }

    /** A plain head-and-shoulders picture for the seeded doctors' photos. */
    static void drawPhoto(Path file) throws IOException {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x2E7D9A));
        g.fillRect(0, 0, 400, 400);
        g.setColor(new Color(0xF2D3B1));
        g.fillOval(130, 60, 140, 160);
        g.setColor(Color.WHITE);
        g.fillRoundRect(60, 240, 280, 220, 140, 140);
        g.dispose();
        ImageIO.write(img, "jpg", file.toFile());
    }

    // ---- helpers ----

    private List<Doctor> doctorsOf(String uid) {
        return doctors.stream().filter(d -> d.uid.equals(uid)).toList();
    }

    private Doctor findDoctor(String uid, int id) {
        return doctors.stream().filter(d -> d.uid.equals(uid) && d.doctor_id == id).findFirst().orElse(null);
    }

    private static JsonObject doctorJson(Doctor d, String base) {
        JsonObject o = GSON.toJsonTree(d).getAsJsonObject();
        o.remove("uid");
        if (d.photo != null && !d.photo.isEmpty() && !d.photo.startsWith("http")) o.addProperty("photo", base + "photos/" + d.photo);
        return o;
    }

    static JsonObject status(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("statuscode", code);
        o.addProperty("msg", msg);
        return o;
    }

    static JsonObject withData(JsonObject o, JsonElement data) {
        o.add("data", data);
        return o;
    }

    static String csvCell(String s) {
        return s.matches(".*[\",\r\n].*") ? '"' + s.replace("\"", "\"\"") + '"' : s;
    }

    static void json(HttpExchange ex, int code, JsonObject o) throws IOException {
        send(ex, code, "application/json", GSON.toJson(o).getBytes(UTF_8));
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Query string plus a form-urlencoded or multipart/form-data body (loopj RequestParams sends either). */
    static Request parse(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        Map<String, Upload> files = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
        Matcher boundary = Pattern.compile("(?i)boundary=\"?([^\";]+)\"?").matcher(type);
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") && boundary.find()) {
            parseMultipart(body, boundary.group(1), params, files);
        } else {
            parseForm(new String(body, UTF_8), params);
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = host != null ? "http://" + host + "/api/"
                : "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/api/";
        return new Request(params, files, base,
                Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Auth-Token"), ""));
    }

    static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
    }

    static void parseMultipart(byte[] body, String boundary, Map<String, String> params, Map<String, Upload> files) {
        byte[] delimiter = ("--" + boundary).getBytes(ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length + 2;   // past the delimiter and its CRLF (or the closing "--")
            int next = indexOf(body, delimiter, start);
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), start);
            if (next < 0 || headerEnd < 0 || headerEnd > next) break;
            String headers = new String(body, start, headerEnd - start, UTF_8);
            byte[] content = Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2));
            String name = attribute(headers, "name"), fileName = attribute(headers, "filename");
            if (name != null && fileName != null) files.put(name, new Upload(fileName, content));
            else if (name != null) params.put(name, new String(content, UTF_8));
            pos = next;
        }
    }

    static String attribute(String headers, String key) {
        Matcher m = Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    static <T> T read(Path file, Type type) throws IOException {
        return GSON.fromJson(Files.readString(file, UTF_8), type);
    }

    /** The "stubserver.data" property, else stubs/server/data above the working folder or above this class's location. */
    static Path findDataDir() throws IOException {
        String prop = System.getProperty("stubserver.data");
        if (prop != null) return Path.of(prop);
        List<Path> starts = new ArrayList<>(List.of(Path.of("").toAbsolutePath()));
        try {
            starts.add(Path.of(StubApiServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (RuntimeException | URISyntaxException ignored) {
        }
        for (Path start : starts) {
            for (Path d = start; d != null; d = d.getParent()) {
                Path data = d.resolve("stubs/server/data");
                if (Files.isRegularFile(data.resolve("users.json"))) return data;
            }
        }
        throw new IOException("stubs/server/data not found; set -Dstubserver.data=<folder>");
    }
}
