// Stand-in for the app's API and CDN servers: one small HTTP server on 127.0.0.1 answering both
// (protocol: API calls under /rest/, content ZIPs and icons under /content/, documents under /docs/).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.codehaus.jackson.map.ObjectMapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {
    private static final String JSON = "application/json; charset=UTF-8";
    private static final Pattern PHONE = Pattern.compile("^\\+[1-9][0-9]{6,14}$");
    private static final Pattern EMAIL =
            Pattern.compile("^[A-Za-z0-9._%+-]+@(?:[A-Za-z0-9-]+\\.)+[A-Za-z]{2,6}$");
    private static final Pattern ZIP = Pattern.compile("^/content/([0-9a-z]+)-(ld|sd|hd|xd)\\.zip$");
    private static final Pattern IMG = Pattern.compile("^/content/([0-9a-z]+)-(ld|sd|hd|xd)\\.img$");
    private static final Pattern DOC = Pattern.compile("^/docs/([a-z]+)\\.html$");
    private static final String UPLOAD = "/rest/pluk/v1/";
    private static final String ID_CHARS = "0123456789abcdefghijklmnopqrstuvwxyz";
    // HTTP dates always with a two-digit day; parsing takes any RFC 1123 form
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    private static final int RATE = 44100;
    /** Share of the signal power the best tone needs to count as a match. */
    private static final double MIN_SHARE = 0.5;
    /** RMS (of 32768) below which the upload counts as silence. */
    private static final double MIN_RMS = 100;

    /** One answer: status, content type (null for none) and body (null for none). */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final ExecutorService executor;
    private final Catalogue catalogue;
    private final File docs;

    // State, guarded by this
    private String minVersion = "1.0";
    private int windowMs = 1000;
    private int sampleMs = 1500;
    private int listenMs = 20000;
    private boolean unavailable;
    private final Set<String> ids = new HashSet<String>();
    private final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
    private final Map<String, List<Map<String, Object>>> events = new HashMap<String, List<Map<String, Object>>>();
    private final List<String> pluks = new ArrayList<String>();
    /** session -> uid */
    private final Map<String, String> sessions = new HashMap<String, String>();

    private StubServer(int port, File root) throws IOException {
        catalogue = new Catalogue(new File(root, "catalogue"));
        docs = new File(root, "docs");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
    }

    public static StubServer start(int port, File root) throws IOException {
        StubServer stub = new StubServer(port, root);
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized void setMinVersion(String version) {
        minVersion = version;
    }

    public synchronized void setPlukTimes(int windowMs, int sampleMs, int listenMs) {
        this.windowMs = windowMs;
        this.sampleMs = sampleMs;
        this.listenMs = listenMs;
    }

    /** While set, the servers are down for maintenance: every request answers 503. */
    public synchronized void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    public synchronized Map<String, Map<String, String>> getUsers() {
        Map<String, Map<String, String>> copy = new LinkedHashMap<String, Map<String, String>>();
        for (Map.Entry<String, Map<String, String>> e : users.entrySet())
            copy.put(e.getKey(), new LinkedHashMap<String, String>(e.getValue()));
        return copy;
    }

    public synchronized List<Map<String, Object>> getEvents(String uid) {
        List<Map<String, Object>> copy = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> list = events.get(uid);
        if (list != null) {
            for (Map<String, Object> event : list)
                copy.add(new LinkedHashMap<String, Object>(event));
        }
        return copy;
    }

    public synchronized List<String> getPluks() {
        return new ArrayList<String>(pluks);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File root = new File(args.length > 1 ? args[1] : "stubs/server");
        StubServer stub = start(port, root);
        // The server's dispatcher thread keeps the process running.
        System.out.println("stub server on http://127.0.0.1:" + stub.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            reply = dispatch(exchange, method, path);
        } catch (Exception e) {
            e.printStackTrace();
            reply = text(500, e.toString());
        }
        try {
            for (Map.Entry<String, String> header : reply.headers.entrySet())
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            if (reply.type != null)
                exchange.getResponseHeaders().set("Content-Type", reply.type);
            // A length of -1 means no body; 0 would mean chunked.
            boolean hasBody = reply.body != null && reply.body.length > 0;
            exchange.sendResponseHeaders(reply.status, hasBody ? reply.body.length : -1);
            if (hasBody)
                exchange.getResponseBody().write(reply.body);
        } finally {
            exchange.close();
            System.out.println("[stub] " + method + " " + path + " " + reply.status);
        }
    }

    private Reply dispatch(HttpExchange exchange, String method, String path) throws IOException {
        synchronized (this) {
            if (unavailable)
                return text(503, "Service unavailable");
        }
        if ("POST".equals(method)) {
            byte[] body = readAll(exchange.getRequestBody());
            if (path.startsWith(UPLOAD))
                return upload(path.substring(UPLOAD.length()), body);
            if (!path.equals("/rest/register/v1") && !path.equals("/rest/search/v1")
                    && !path.equals("/rest/trackPluk/v1") && !path.equals("/rest/pluk/v1")
                    && !path.equals("/rest/pushEvents/v1"))
                return text(404, "Not found");

            Map<String, Object> request;
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> map = mapper.readValue(body, Map.class);
                request = map;
            } catch (IOException e) {
                request = null;
            }
            if (request == null)
                return error("INVALID_REQUEST");
            Reply upgrade = checkClient(request);
            if (upgrade != null)
                return upgrade;

            if (path.equals("/rest/register/v1"))
                return register(request);
            if (path.equals("/rest/search/v1"))
                return search(request);
            if (path.equals("/rest/trackPluk/v1"))
                return track(request);
            if (path.equals("/rest/pluk/v1"))
                return session(request);
            return pushEvents(request);
        }

        if ("GET".equals(method)) {
            Matcher m;
            if ((m = ZIP.matcher(path)).matches())
                return zip(catalogue.items.get(m.group(1)), exchange.getRequestHeaders().getFirst("If-Modified-Since"));
            if ((m = IMG.matcher(path)).matches()) {
                Catalogue.Item item = catalogue.items.get(m.group(1));
                File icon = item == null ? null : new File(item.folder, "icon.png");
                if (icon == null || !icon.isFile())
                    return text(404, "Not found");
                return new Reply(200, "image/png", Files.readAllBytes(icon.toPath()));
            }
            if ((m = DOC.matcher(path)).matches()) {
                File doc = new File(docs, m.group(1) + ".html");
                if (!doc.isFile())
                    return text(404, "Not found");
                return new Reply(200, "text/html; charset=UTF-8", Files.readAllBytes(doc.toPath()));
            }
        }
        return text(404, "Not found");
    }

    // API calls

    private Reply checkClient(Map<String, Object> request) {
        String client = string(request, "client");
        if (client == null)
            return null;
        String version = client.startsWith("android/") ? client.substring(8) : client;
        String min;
        synchronized (this) {
            min = minVersion;
        }
        return compareVersions(version, min) < 0 ? error("FORCE_UPGRADE") : null;
    }

    private Reply register(Map<String, Object> request) throws IOException {
        String name = string(request, "name");
        String phone = string(request, "phone");
        String email = string(request, "email");
        List<String> bad = new ArrayList<String>();
        if (name == null || name.trim().isEmpty() || name.trim().length() > 64)
            bad.add("name");
        if (phone == null || !PHONE.matcher(phone).matches())
            bad.add("phone");
        if (email == null || !EMAIL.matcher(email).matches())
            bad.add("email");
        if (!bad.isEmpty())
            return error("INVALID_DETAILS", bad.toArray(new String[0]));

        Map<String, String> user = new LinkedHashMap<String, String>();
        user.put("name", name.trim());
        user.put("phone", phone);
        user.put("email", email);
        String uid;
        synchronized (this) {
            uid = newId();
            users.put(uid, user);
        }
        return json(Collections.singletonMap("uid", uid));
    }

    private Reply search(Map<String, Object> request) throws IOException {
        String query = string(request, "query");
        query = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<Object> results = new ArrayList<Object>();
        for (Catalogue.Item item : catalogue.items.values()) {
            if (item.title.toLowerCase(Locale.ROOT).contains(query)
                    || item.description.toLowerCase(Locale.ROOT).contains(query))
                results.add(catalogue.contentItem(item));
        }
        return json(Collections.singletonMap("results", results));
    }

    private Reply track(Map<String, Object> request) throws IOException {
        String id = string(request, "id");
        Catalogue.Item item = id == null ? null : catalogue.items.get(id);
        if (item == null)
            return error("UNKNOWN_ITEM");
        String link = string(request, "link");
        String query = string(request, "query");
        String data = link != null && !link.isEmpty() ? "link:" + link
                : query != null && !query.isEmpty() ? "query:" + query : "id:" + id;
        String instance = record(string(request, "uid"), item);
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("instance", instance);
        reply.put("data", data);
        return json(reply);
    }

    private Reply session(Map<String, Object> request) throws IOException {
        String session;
        String parameters;
        synchronized (this) {
            session = newId();
            sessions.put(session, string(request, "uid"));
            parameters = "rate=" + RATE + "&window=" + windowMs + "&sample=" + sampleMs + "&listen=" + listenMs
                    + "&upload=" + UPLOAD + session;
        }
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("session", session);
        reply.put("parameters", parameters);
        return json(reply);
    }

    /** Recognises the uploaded PCM against each item's reference tone. */
    private Reply upload(String session, byte[] body) throws IOException {
        String uid;
        synchronized (this) {
            if (!sessions.containsKey(session))
                return error("INVALID_SESSION");
            uid = sessions.get(session);
        }

        int n = body.length / 2;
        double[] samples = new double[n];
        double energy = 0;
        for (int i = 0; i < n; i++) {
            samples[i] = (short) ((body[2 * i] & 0xff) | (body[2 * i + 1] << 8));
            energy += samples[i] * samples[i];
        }
        if (n == 0 || Math.sqrt(energy / n) < MIN_RMS)
            return error("NO_MATCH");

        Catalogue.Item best = null;
        double bestShare = 0;
        for (Catalogue.Item item : catalogue.items.values()) {
            // A pure tone of amplitude A gives a Goertzel power of (A n / 2)^2 and an energy of
            // A^2 n / 2, so this share is 1 for it and near 0 for anything far from the tone.
            double share = 2 * goertzel(samples, item.tone) / (n * energy);
            if (share > bestShare) {
                bestShare = share;
                best = item;
            }
        }
        if (best == null || bestShare <= MIN_SHARE)
            return error("NO_MATCH");

        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("match", best.id);
        reply.put("instance", record(uid, best));
        reply.put("data", "tone:" + best.tone);
        return json(reply);
    }

    private static double goertzel(double[] samples, double frequency) {
        double coefficient = 2 * Math.cos(2 * Math.PI * frequency / RATE);
        double s1 = 0;
        double s2 = 0;
        for (double sample : samples) {
            double s0 = sample + coefficient * s1 - s2;
            s2 = s1;
            s1 = s0;
        }
        return s1 * s1 + s2 * s2 - coefficient * s1 * s2;
    }

    private Reply pushEvents(Map<String, Object> request) throws IOException {
        long now = System.currentTimeMillis();
        Object timestamp = request.get("timestamp");
        Object list = request.get("events");
        String uid = string(request, "uid");
        synchronized (this) {
            List<Map<String, Object>> stored = events.get(uid);
            if (stored == null)
                events.put(uid, stored = new ArrayList<Map<String, Object>>());
            if (list instanceof List) {
                for (Object event : (List<?>) list) {
                    if (event instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> map = (Map<String, Object>) event;
                        stored.add(map);
                        System.out.println("[stub] event of " + uid + ": " + map.get("type") + " "
                                + (map.get("screen") != null ? map.get("screen") : map.get("cid") + " " + map.get("target")));
                    }
                }
            }
        }
        long offset = now - (timestamp instanceof Number ? ((Number) timestamp).longValue() : now);
        return json(Collections.singletonMap("timestampOffset", offset));
    }

    // CDN

    private Reply zip(Catalogue.Item item, String ifModifiedSince) throws IOException {
        if (item == null)
            return text(404, "Not found");
        long modified = catalogue.modified(item);
        Reply reply;
        if (ifModifiedSince != null && parseHttpDate(ifModifiedSince) >= modified)
            reply = new Reply(304, null, null);
        else
            reply = new Reply(200, "application/zip", catalogue.zip(item, mapper));
        reply.headers.put("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(modified)));
        reply.headers.put("Cache-Control", "max-age=" + item.maxAge);
        reply.headers.put("Age", "0");
        return reply;
    }

    /** Epoch ms of an RFC 1123 date, or -1 when it can't be read. */
    private static long parseHttpDate(String value) {
        try {
            return ZonedDateTime.parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            return -1;
        }
    }

    // Helpers

    /** Records a pluk or track of item by uid under a new instance id, which it returns. */
    private synchronized String record(String uid, Catalogue.Item item) {
        String instance = newId();
        pluks.add(uid + " " + item.id + " " + instance);
        return instance;
    }

    /** A new random id of 16 characters [0-9a-z], never handed out before. Call with this locked. */
    private String newId() {
        String id;
        do {
            StringBuilder s = new StringBuilder(16);
            for (int i = 0; i < 16; i++)
                s.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
            id = s.toString();
        } while (!ids.add(id));
        return id;
    }

    /** Dotted numeric compare; a part that isn't a number counts as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
            if (c != 0)
                return c;
        }
        return 0;
    }

    private static long number(String part) {
        try {
            return Long.parseLong(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String string(Map<String, Object> request, String key) {
        Object value = request.get(key);
        return value instanceof String ? (String) value : null;
    }

    private Reply json(Object value) throws IOException {
        return new Reply(200, JSON, mapper.writeValueAsBytes(value));
    }

    private Reply error(String code, String... details) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("error", code);
        body.put("errorDetails", details);
        try {
            return new Reply(400, JSON, mapper.writeValueAsBytes(body));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Reply text(int status, String message) {
        return new Reply(status, "text/plain; charset=UTF-8", (message + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
