/*
 * Runs a loopback HTTP server that answers the program's REST calls and YouTube's resumable upload
 * from fixed data, and records what it receives. Every request goes through handle: it logs the
 * request, unzips a gzip body, uses up any failure that failNext queued for the path, then routes
 * the request to upload, to the multipart recorder, to api for GETs under /api/v2/, or to the
 * prebuilt files map. A RuntimeException in any branch becomes a 400, so a map-feature GET without
 * lat or lon gets a 400; a missing radius counts as 40000 m. Tests read requests, posts and
 * uploads back after start, and stop ends the port and its threads.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for the program's REST server (the "https://api.example" and "https://server.example"
 * addresses the code defaults to) and for YouTube's resumable upload endpoint. It listens on a
 * free loopback port; the program reaches it through its server setting ("pref_serverUrl" set to
 * {@link #url()}). GETs are answered from the small data set below, filtered by the request's
 * position and radius; multipart POSTs and uploads are kept for tests to read.
 */
public final class StandInServer {
    /** Date text used in JSON bodies. */
    public static final String DEFAULT_DATE = "2017-05-01 12:00:00 UTC";

    /** A sign or camera of the data set: id, slug or type, position, direction, speed. */
    private static final class Item {
        final long id; final String kind; final double lat; final double lon; final int direction; final int speed;
        Item(long id, String kind, double lat, double lon, int direction, int speed) {
            this.id = id; this.kind = kind; this.lat = lat; this.lon = lon; this.direction = direction; this.speed = speed;
        }
    }

    /** A region: bounding box, rules, meta sign slugs and its neural network id. */
    private static final class Region {
        final int id; final String name; final double minLat, maxLat, minLon, maxLon;
        final String system, traffic; final boolean cancelOnIntersection; final int city, highway, speeding;
        final String[] slugs; final int neuronId;
        Region(int id, String name, double minLat, double maxLat, double minLon, double maxLon, String system,
               String traffic, boolean cancel, int city, int highway, int speeding, int neuronId, String... slugs) {
            this.id = id; this.name = name; this.minLat = minLat; this.maxLat = maxLat; this.minLon = minLon;
            this.maxLon = maxLon; this.system = system; this.traffic = traffic; this.cancelOnIntersection = cancel;
            this.city = city; this.highway = highway; this.speeding = speeding; this.neuronId = neuronId; this.slugs = slugs;
        }
    }

    // The data set: central Moscow (region 7, metric, right-hand) and central London (region 12,
    // imperial, left-hand).
    private static final Region[] REGIONS = {
        new Region(7, "Moscow", 54.2, 57.0, 35.1, 40.3, "metric", "right_hand", true, 60, 90, 20, 1,
            "maximum_speed_60", "maximum_speed_40", "pedestrian_crossing", "give_way", "no_parking"),
        new Region(12, "Greater London", 51.2, 51.8, -0.6, 0.4, "imperial", "left_hand", false, 30, 70, 10, 2,
            "maximum_speed_30", "maximum_speed_20", "pedestrian_crossing", "give_way", "no_parking"),
    };
    private static final Item[] NODES = {
        new Item(1001, "maximum_speed_60", 55.7512, 37.6184, 90, 0),
        new Item(1002, "pedestrian_crossing", 55.7539, 37.6208, 180, 0),
        new Item(1003, "give_way", 55.7570, 37.6150, 270, 0),
        new Item(1004, "no_parking", 55.7490, 37.6250, 0, 0),
        new Item(1005, "maximum_speed_40", 55.7601, 37.6302, 45, 0),
        new Item(2001, "maximum_speed_30", 51.5074, -0.1278, 90, 0),
        new Item(2002, "pedestrian_crossing", 51.5033, -0.1195, 0, 0),
        new Item(2003, "give_way", 51.5101, -0.1340, 180, 0),
    };
    private static final double[][] INTERSECTIONS = {
        {37.6173, 55.7520}, {37.6221, 55.7558}, {37.6290, 55.7595}, {-0.1270, 51.5080}, {-0.1246, 51.5055},
    };
    private static final Item[] CAMERAS = {
        new Item(501, "camera", 55.7450, 37.6050, 180, 60),
        new Item(502, "avg_speed_camera", 55.7700, 37.6400, 0, 60),
        new Item(601, "camera", 51.5010, -0.1420, 90, 30),
    };
    /** name, WKT boundary. */
    private static final String[][] CITIES = {
        {"Moscow", "POLYGON((37.37 55.57, 37.84 55.57, 37.95 55.75, 37.84 55.91, 37.37 55.91, 37.33 55.75, 37.37 55.57))"},
        {"London", "POLYGON((-0.35 51.38, 0.15 51.38, 0.25 51.50, 0.15 51.65, -0.35 51.65, -0.45 51.50, -0.35 51.38))"},
    };
    private static final String ZONE_NAME = "Kremlin embankment";
    private static final String ZONE_BOUNDARY =
        "POLYGON((37.6080 55.7470, 37.6260 55.7470, 37.6260 55.7530, 37.6080 55.7530, 37.6080 55.7470))";
    /** locale, id, name, local name, sku, tone in Hz. */
    private static final Object[][] VOICES = {
        {"en_US", 1, "Emma", "Emma", "voice_female_en", 880},
        {"en_US", 2, "James", "James", "voice_male_en", 440},
        {"ru_RU", 3, "Alyona", "\u0410\u043b\u0451\u043d\u0430", "voice_female_ru", 660},
    };
    /** Folders a voice pack holds: the slugs the voice player looks up (speed limits share one). */
    private static final String[] VOICE_DIRS = {"special_speed_limit", "pedestrian_crossing", "give_way", "no_parking"};

    /** A kept multipart POST. */
    public static final class Post {
        public final String path;
        public final Map<String, String> fields;
        public final List<FilePart> files;
        Post(String path, Map<String, String> fields, List<FilePart> files) {
            this.path = path; this.fields = fields; this.files = files;
        }
        @Override public String toString() { return path + " " + fields + " " + files; }
    }

    /** A file part of a kept POST. */
    public static final class FilePart {
        public final String name, filename, contentType;
        public final byte[] data;
        FilePart(String name, String filename, String contentType, byte[] data) {
            this.name = name; this.filename = filename; this.contentType = contentType; this.data = data;
        }
        public int size() { return data.length; }
        @Override public String toString() { return name + "=" + filename + "(" + data.length + ")"; }
    }

    /** A resumable YouTube upload: the metadata sent, the bytes received and the id given. */
    public static final class Upload {
        public final String uploadId, contentType, metadata;
        public final long declaredLength;
        volatile String videoId;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Upload(String uploadId, String contentType, long declaredLength, String metadata) {
            this.uploadId = uploadId; this.contentType = contentType; this.declaredLength = declaredLength; this.metadata = metadata;
        }
        public synchronized long size() { return bytes.size(); }
        /** The video id answered once the last byte came, or null while the upload is open. */
        public String videoId() { return videoId; }
        public String title() {
            JsonObject o = new JsonParser().parse(metadata).getAsJsonObject();
            return o.has("snippet") && o.getAsJsonObject("snippet").has("title")
                ? o.getAsJsonObject("snippet").get("title").getAsString() : null;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final List<Post> posts = new CopyOnWriteArrayList<>();
    private final List<Upload> uploads = new CopyOnWriteArrayList<>();
    private final Map<String, int[]> failures = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> voiceDates = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private volatile String neuronDate = DEFAULT_DATE;
    private volatile String metaSignDate = DEFAULT_DATE;

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        buildFiles();
    }

    /** Starts a server on a free loopback port. */
    public static StandInServer start() throws IOException {
        StandInServer s = new StandInServer();
        s.server.start();
        return s;
    }

    /** The base address to put in the server setting, e.g. "http://127.0.0.1:40123". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every request as "METHOD path" or "METHOD path?query", in arrival order. */
    public List<String> requests() { return new ArrayList<>(requests); }

    /** How many requests (any method) reached the path. */
    public int hits(String path) {
        int n = 0;
        for (String r : requests) {
            String p = r.substring(r.indexOf(' ') + 1);
            if (p.equals(path) || p.startsWith(path + "?")) n++;
        }
        return n;
    }

    /** The multipart POSTs accepted (answered 201), in arrival order. */
    public List<Post> posts() { return new ArrayList<>(posts); }

    /** The accepted POSTs to one path. */
    public List<Post> posts(String path) {
        List<Post> out = new ArrayList<>();
        for (Post p : posts) if (p.path.equals(path)) out.add(p);
        return out;
    }

    /** The YouTube uploads begun, in arrival order. */
    public List<Upload> uploads() { return new ArrayList<>(uploads); }

    /** The next {@code times} requests to the path answer {@code status} (and a POST is not kept). */
    public void failNext(String path, int status, int times) {
        failures.put(path, new int[] {status, times});
    }

    /** Sets every neural network's updated_at ("yyyy-MM-dd HH:mm:ss zzz"). */
    public void setNeuronUpdatedAt(String date) { neuronDate = date; }

    /** Sets every meta sign's updated_at. */
    public void setMetaSignsUpdatedAt(String date) { metaSignDate = date; }

    /** Sets one voice's updated_at, by its sku (play_market_id). */
    public void setVoiceUpdatedAt(String sku, String date) { voiceDates.put(sku, date); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String query = ex.getRequestURI().getRawQuery();
            String method = ex.getRequestMethod();
            requests.add(method + " " + path + (query != null ? "?" + query : ""));
            // The YouTube client gzips the upload's metadata.
            boolean gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
            byte[] body = readAll(gzip ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody());
            int[] fail = failures.get(path);
            if (fail != null && fail[1] > 0) {
                synchronized (fail) {
                    if (fail[1]-- > 0) {
                        send(ex, fail[0], "{\"errors\":[\"refused by the stand-in\"]}");
                        return;
                    }
                }
            }
            Map<String, String> q = parseQuery(query);
            if (path.startsWith("/upload/youtube/v3/videos")) {
                upload(ex, method, q, body);
            } else if (method.equals("POST") && (path.equals("/api/v2/recognitions.json") || path.equals("/api/v2/devices.json")
                    || path.matches("/api/v2/nodes/\\d+/negative_stats\\.json"))) {
                posts.add(parseMultipart(path, ex.getRequestHeaders().getFirst("Content-Type"), body));
                send(ex, 201, "{}");
            } else if (method.equals("GET") && path.startsWith("/api/v2/")) {
                String json = api(path, q);
                if (json == null) send(ex, 404, "{\"errors\":[\"not found\"]}");
                else send(ex, 200, json);
            } else if (method.equals("GET") && files.containsKey(path)) {
                byte[] data = files.get(path);
                ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png"
                    : path.endsWith(".zip") ? "application/zip" : "audio/wav");
                ex.sendResponseHeaders(200, data.length);
                ex.getResponseBody().write(data);
            } else {
                send(ex, 404, "{\"errors\":[\"not found\"]}");
            }
        } catch (RuntimeException e) {
            send(ex, 400, new Gson().toJson(Collections.singletonMap("errors", e.toString())));
        } finally {
            ex.close();
        }
    }

    /** The JSON of a GET under /api/v2/, or null for 404. */
    private String api(String path, Map<String, String> q) {
        switch (path) {
            case "/api/v2/position.json": {
                Region r = regionAt(dbl(q, "lat"), dbl(q, "lon"));
                if (r == null) return null;
                JsonObject rules = new JsonObject();
                rules.addProperty("cancel_on_intersection", r.cancelOnIntersection);
                rules.addProperty("city_speed_limit", r.city);
                rules.addProperty("highway_speed_limit", r.highway);
                rules.addProperty("allowed_speeding", r.speeding);
                JsonObject o = new JsonObject();
                o.addProperty("id", r.id);
                o.addProperty("name", r.name);
                o.addProperty("measurement_system", r.system);
                o.addProperty("traffic", r.traffic);
                o.add("rules", rules);
                return o.toString();
            }
            case "/api/v2/nodes.json": {
                JsonArray a = new JsonArray();
                for (Item n : NODES) {
                    if (!near(q, n.lat, n.lon)) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("server_id", n.id);
                    o.addProperty("node_type", "traffic_sign");
                    o.addProperty("meta_sign_slug", n.kind);
                    o.addProperty("lat", n.lat);
                    o.addProperty("lon", n.lon);
                    o.addProperty("direction", n.direction);
                    o.addProperty("index", 0);
                    a.add(o);
                }
                return a.toString();
            }
            case "/api/v2/intersections.json": {
                JsonArray a = new JsonArray();
                for (double[] i : INTERSECTIONS) {
                    if (!near(q, i[1], i[0])) continue;
                    JsonArray pair = new JsonArray();
                    pair.add(i[0]);
                    pair.add(i[1]);
                    a.add(pair);
                }
                return a.toString();
            }
            case "/api/v2/cities.json": {
                JsonArray a = new JsonArray();
                for (String[] c : CITIES) {
                    if (!polygonNear(q, c[1])) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("name", c[0]);
                    o.addProperty("boundary", c[1]);
                    a.add(o);
                }
                return a.toString();
            }
            case "/api/v2/special_zones.json": {
                JsonArray a = new JsonArray();
                if (polygonNear(q, ZONE_BOUNDARY)) {
                    JsonObject params = new JsonObject();
                    params.addProperty("extends_city", false);
                    params.addProperty("reduces_city", true);
                    params.addProperty("speed_limit", 40);
                    params.addProperty("ignore_crosswalk", false);
                    params.addProperty("ignore_yield_sign", false);
                    params.addProperty("direction_1", 90);
                    params.addProperty("direction_2", 270);
                    JsonObject o = new JsonObject();
                    o.addProperty("name", ZONE_NAME);
                    o.addProperty("boundary", ZONE_BOUNDARY);
                    o.add("params", params);
                    a.add(o);
                }
                return a.toString();
            }
            case "/api/v2/speedcams.json": {
                JsonArray a = new JsonArray();
                for (Item c : CAMERAS) {
                    if (!near(q, c.lat, c.lon)) continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("id", c.id);
                    o.addProperty("type", c.kind);
                    o.addProperty("lat", c.lat);
                    o.addProperty("lon", c.lon);
                    o.addProperty("direction", c.direction);
                    o.addProperty("speed_limit", c.speed);
                    a.add(o);
                }
                return a.toString();
            }
            case "/api/v2/meta_signs.json": {
                Region r = regionById(q);
                JsonArray a = new JsonArray();
                for (int i = 0; r != null && i < r.slugs.length; i++) {
                    JsonObject o = new JsonObject();
                    o.addProperty("id", r.id * 100 + i + 1);
                    o.addProperty("meta_sign_slug", r.slugs[i]);
                    o.addProperty("index", i);
                    o.addProperty("image", "/files/signs/" + r.slugs[i] + ".png");
                    o.addProperty("updated_at", metaSignDate);
                    a.add(o);
                }
                return a.toString();
            }
            case "/api/v2/neural_network.json": {
                Region r = regionById(q);
                if (r == null) return null;
                JsonObject o = new JsonObject();
                o.addProperty("id", r.neuronId);
                o.addProperty("url", url() + "/files/nn/" + r.neuronId + ".zip");
                o.addProperty("updated_at", neuronDate);
                return o.toString();
            }
            case "/api/v2/voices.json": {
                Map<String, JsonArray> byLocale = new LinkedHashMap<>();
                for (Object[] v : VOICES) {
                    String sku = (String) v[4];
                    JsonObject o = new JsonObject();
                    o.addProperty("id", (Integer) v[1]);
                    o.addProperty("name", (String) v[2]);
                    o.addProperty("local_name", (String) v[3]);
                    o.addProperty("play_market_id", sku);
                    o.addProperty("ogg_url", url() + "/files/voices/" + sku + ".zip");
                    o.addProperty("ogg_welcome", url() + "/files/voices/" + sku + "/welcome.wav");
                    o.addProperty("updated_at", voiceDates.getOrDefault(sku, DEFAULT_DATE));
                    byLocale.computeIfAbsent((String) v[0], k -> new JsonArray()).add(o);
                }
                JsonArray a = new JsonArray();
                for (Map.Entry<String, JsonArray> e : byLocale.entrySet()) {
                    JsonObject o = new JsonObject();
                    o.addProperty("locale", e.getKey());
                    o.add("voices", e.getValue());
                    a.add(o);
                }
                return a.toString();
            }
            default:
                return null;
        }
    }

    /**
     * YouTube's resumable upload: a POST with the metadata opens a session (Location gives its
     * address), PUTs bring the bytes with Content-Range; 308 asks for more, 200 gives the video.
     */
    private void upload(HttpExchange ex, String method, Map<String, String> q, byte[] body) throws IOException {
        // Only uploadType=resumable opens an upload here, and no Authorization header is looked
        // at. YouTube also accepts media and multipart uploads, and it refuses a request without
        // OAuth 2.0 credentials with a 401.
        if (method.equals("POST") && "resumable".equals(q.get("uploadType"))) {
            String length = ex.getRequestHeaders().getFirst("X-Upload-Content-Length");
            Upload u = new Upload("u" + counter.incrementAndGet(), ex.getRequestHeaders().getFirst("X-Upload-Content-Type"),
                length != null ? Long.parseLong(length) : -1, body.length > 0 ? new String(body, StandardCharsets.UTF_8) : "{}");
            uploads.add(u);
            ex.getResponseHeaders().set("Location", url() + "/upload/youtube/v3/videos?uploadType=resumable&upload_id=" + u.uploadId);
            ex.sendResponseHeaders(200, -1);
            return;
        }
        Upload u = null;
        for (Upload each : uploads) if (each.uploadId.equals(q.get("upload_id"))) u = each;
        if (u == null || !method.equals("PUT")) {
            send(ex, 404, "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
            return;
        }
        long total = u.declaredLength;
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        Matcher m = range != null ? Pattern.compile("bytes (\\d+-\\d+|\\*)/(\\d+|\\*)").matcher(range) : null;
        if (m != null && m.matches() && !m.group(2).equals("*")) total = Long.parseLong(m.group(2));
        long size;
        synchronized (u) {
            // Each PUT body is appended whatever start offset its Content-Range names, so a chunk
            // that is sent twice is kept twice here; the resumable protocol places the bytes at
            // the range the header gives.
            u.bytes.write(body, 0, body.length);
            size = u.bytes.size();
        }
        if (total < 0 || size < total) {
            if (size > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (size - 1));
            ex.sendResponseHeaders(308, -1);
            return;
        }
        u.videoId = String.format("sTaNdIn%04d", counter.incrementAndGet());
        JsonObject meta = new JsonParser().parse(u.metadata).getAsJsonObject();
        JsonObject video = new JsonObject();
        video.addProperty("kind", "youtube#video");
        video.addProperty("id", u.videoId);
        // The snippet comes back exactly as it was sent, while YouTube's answer adds fields that
        // it fills in itself, such as publishedAt and channelId.
        video.add("snippet", meta.has("snippet") ? meta.get("snippet") : new JsonObject());
        JsonObject status = meta.has("status") ? meta.getAsJsonObject("status") : new JsonObject();
        status.addProperty("uploadStatus", "uploaded");
        video.add("status", status);
        send(ex, 200, video.toString());
    }

    private static Post parseMultipart(String path, String contentType, byte[] body) {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType != null ? contentType : "");
        if (!boundary.find()) throw new IllegalArgumentException("not multipart: " + contentType);
        // ISO-8859-1 maps each byte to one char, so offsets in the text are offsets in the body.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + boundary.group(1);
        Map<String, String> fields = new LinkedHashMap<>();
        List<FilePart> fileParts = new ArrayList<>();
        int pos = text.indexOf(delimiter);
        while (pos >= 0) {
            int start = pos + delimiter.length();
            if (text.startsWith("--", start)) break;
            int headersEnd = text.indexOf("\r\n\r\n", start);
            int next = text.indexOf("\r\n" + delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = text.substring(start, headersEnd);
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next);
            Matcher name = Pattern.compile("(?i)name=\"([^\"]*)\"").matcher(headers);
            Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
            Matcher type = Pattern.compile("(?im)^Content-Type:\\s*(.+)$").matcher(headers);
            String partName = name.find() ? name.group(1) : "";
            if (file.find()) {
                fileParts.add(new FilePart(partName, file.group(1), type.find() ? type.group(1).trim() : null, data));
            } else {
                fields.put(partName, new String(data, StandardCharsets.UTF_8));
            }
            pos = next + 2;
        }
        return new Post(path, Collections.unmodifiableMap(fields), Collections.unmodifiableList(fileParts));
    }

    // --- files served: sign images, model zips, voice packs and welcome clips ---

    private void buildFiles() throws IOException {
        for (Region r : REGIONS) {
            for (String slug : r.slugs) files.put("/files/signs/" + slug + ".png", signImage(slug));
            Map<String, byte[]> nn = new LinkedHashMap<>();
            nn.put("labels.txt", String.join("\n", r.slugs).concat("\n").getBytes(StandardCharsets.UTF_8));
            nn.put("model.txt", ("stand-in model " + r.neuronId + " for region " + r.id + "\n").getBytes(StandardCharsets.UTF_8));
            files.put("/files/nn/" + r.neuronId + ".zip", zip(nn));
        }
        for (Object[] v : VOICES) {
            String sku = (String) v[4];
            int hz = (Integer) v[5];
            Map<String, byte[]> pack = new LinkedHashMap<>();
            for (int i = 0; i < VOICE_DIRS.length; i++) {
                pack.put(VOICE_DIRS[i] + "/1.wav", tone(hz + 40 * i, 200));
                pack.put(VOICE_DIRS[i] + "/2.wav", tone(hz + 40 * i, 300));
            }
            files.put("/files/voices/" + sku + ".zip", zip(pack));
            files.put("/files/voices/" + sku + "/welcome.wav", tone(hz, 500));
        }
    }

    /** A 48x48 PNG: a ring coloured by the sign's kind. */
    private static byte[] signImage(String slug) throws IOException {
        Color color = slug.startsWith("maximum_speed_") ? Color.RED : slug.startsWith("pedestrian_crossing")
            ? new Color(0, 90, 200) : slug.startsWith("give_way") ? new Color(230, 160, 0) : new Color(120, 0, 160);
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillOval(2, 2, 44, 44);
        g.setColor(color);
        g.setStroke(new BasicStroke(6));
        g.drawOval(5, 5, 38, 38);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A short mono 8 kHz WAV sine tone. */
    private static byte[] tone(int hz, int millis) throws IOException {
        byte[] pcm = new byte[8 * millis];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (byte) (60 * Math.sin(2 * Math.PI * hz * i / 8000.0));
        AudioFormat format = new AudioFormat(8000f, 8, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue());
                zos.closeEntry();
            }
        }
        return out.toByteArray();
    }

    // --- geometry and plumbing ---

    private static Region regionAt(double lat, double lon) {
        for (Region r : REGIONS) {
            if (lat >= r.minLat && lat <= r.maxLat && lon >= r.minLon && lon <= r.maxLon) return r;
        }
        return null;
    }

    private static Region regionById(Map<String, String> q) {
        for (Region r : REGIONS) if (String.valueOf(r.id).equals(q.get("state_id"))) return r;
        return null;
    }

    /** Haversine distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static boolean near(Map<String, String> q, double lat, double lon) {
        double radius = q.containsKey("radius") ? dbl(q, "radius") : 40000;
        return distance(dbl(q, "lat"), dbl(q, "lon"), lat, lon) <= radius;
    }

    /** True when the point lies in the polygon or a vertex or the centroid lies within the radius. */
    private static boolean polygonNear(Map<String, String> q, String wkt) {
        String[] pairs = wkt.substring(9, wkt.length() - 2).split(",\\s*");
        double[] xs = new double[pairs.length], ys = new double[pairs.length];
        double cx = 0, cy = 0;
        boolean anyNear = false;
        for (int i = 0; i < pairs.length; i++) {
            String[] p = pairs[i].trim().split("\\s+");
            xs[i] = Double.parseDouble(p[0]);
            ys[i] = Double.parseDouble(p[1]);
            cx += xs[i] / pairs.length;
            cy += ys[i] / pairs.length;
            anyNear |= near(q, ys[i], xs[i]);
        }
        double x = dbl(q, "lon"), y = dbl(q, "lat");
        boolean inside = false;
        for (int i = 0, j = pairs.length - 1; i < pairs.length; j = i++) {
            if ((ys[i] > y) != (ys[j] > y) && x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i]) inside = !inside;
        }
        return inside || anyNear || near(q, cy, cx);
    }

    private static double dbl(Map<String, String> q, String key) {
        String v = q.get(key);
        if (v == null) throw new IllegalArgumentException("missing " + key);
        return Double.parseDouble(v);
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> q = new HashMap<>();
        if (query == null) return q;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            try {
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
    }
}
