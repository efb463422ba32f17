// Stand-in for the app's server: answers the form-encoded POSTs the app sends (download/HttpRequest)
// to /sync (content sync and crash logs) and /file (file bytes), computing each answer from the
// request and a data folder: one <table>.json per table (an array of rows keyed by "id"),
// server.json for the server's own settings (sync version, app key, state, deletions) and
// files/<id>.<ext> for the bytes of each file row. JDK only, so it also runs as a single file:
//     java stubs/server/SyncServer.java stubs/data [port]        (port 8471 by default)
// In-process: SyncServer s = new SyncServer().start(0, Paths.get("stubs/data")); s.getPort(); s.stop();
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class SyncServer {
    public static final int DEFAULT_PORT = 8471;
    /** The tables a sync answer carries, in the order SyncService writes them. */
    private static final String[] TABLES = {"app", "theme", "category", "content", "content_assign", "element",
            "slide", "navbar", "links", "file", "user", "multiApp", "gallery", "gallery_element"};
    /** The key a sync must carry unless server.json names another. */
    private static final String DEFAULT_KEY = "Qe7vT2mLx9RbW4kH";

    private HttpServer http;
    private ExecutorService pool;
    private Path data;
    private boolean verbose;
    private volatile Integer syncOverride;
    private volatile String stateOverride;
    private final AtomicInteger clients = new AtomicInteger();
    private final List<String> actions = new CopyOnWriteArrayList<>();
    private final List<String> logs = new CopyOnWriteArrayList<>();
    private final List<Map<String, String>> syncRequests = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        SyncServer server = new SyncServer();
        server.verbose = true;
        server.start(args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT,
                Paths.get(args.length > 0 ? args[0] : "stubs/data"));
        System.out.println("SyncServer: " + server.getSyncUrl() + " and " + server.getFileUrl()
                + ", data " + server.data.toAbsolutePath() + " (Ctrl+C ends it)");
    }

    /** Starts serving dataDir on 127.0.0.1; port 0 picks a free port (see getPort). */
    public synchronized SyncServer start(int port, Path dataDir) throws IOException {
        if (http != null) throw new IllegalStateException("already started");
        if (!Files.isDirectory(dataDir)) throw new FileNotFoundException("no data folder: " + dataDir);
        data = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/sync", ex -> handle(ex, true));
        http.createContext("/file", ex -> handle(ex, false));
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.start();
        return this;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    public int getPort() { return http.getAddress().getPort(); }
    public String getSyncUrl() { return "http://127.0.0.1:" + getPort() + "/sync"; }
    public String getFileUrl() { return "http://127.0.0.1:" + getPort() + "/file"; }
    /** Action log entries the app sent with successful syncs ("app,stamp,source,fromId,destination,toId,extras"). */
    public List<String> getActions() { return Collections.unmodifiableList(new ArrayList<>(actions)); }
    /** Crash reports posted with a "log" field. */
    public List<String> getLogs() { return Collections.unmodifiableList(new ArrayList<>(logs)); }
    /** The fields of every sync post received, failed ones included. */
    public List<Map<String, String>> getSyncRequests() { return Collections.unmodifiableList(new ArrayList<>(syncRequests)); }
    /** Overrides server.json's sync version (null: back to the file's). */
    public void setSyncVersion(Integer version) { syncOverride = version; }
    /** Overrides server.json's state, e.g. "locked" (null: back to the file's). */
    public void setState(String state) { stateOverride = state; }

    private void handle(HttpExchange ex, boolean sync) {
        try {
            Map<String, String> p = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String path = ex.getRequestURI().getPath();
            if (!path.equals(ex.getHttpContext().getPath())) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else if (sync && p.containsKey("log")) {
                logs.add(p.get("log"));
                say("log from device " + p.get("device") + ": " + p.get("log").lines().findFirst().orElse(""));
                sendJson(ex, Map.of("result", 1, "msg", "log stored"));
            } else if (sync) {
                sendJson(ex, answerSync(p));
            } else {
                answerFile(ex, p);
            }
        } catch (Exception e) {
            say("error: " + e);
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client has gone
            }
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> answerSync(Map<String, String> p) throws IOException {
        syncRequests.add(Collections.unmodifiableMap(new LinkedHashMap<>(p)));
        Map<String, Object> settings = readObject("server.json");
        Map<String, Object> block = new LinkedHashMap<>();
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("sync", block);
        long app = num(p.get("app"));
        String key = settings.containsKey("key") ? String.valueOf(settings.get("key")) : DEFAULT_KEY;
        String failure = !key.equals(p.get("key")) ? "invalid key"
                : findById(readTable("app"), app) == null ? "unknown app " + app : null;
        if (failure != null) {
            block.put("result", 0);
            block.put("msg", failure);
            say("sync app=" + app + " refused: " + failure);
            return answer;
        }
        int client = (int) num(p.get("id"));
        if (client <= 0) client = clients.incrementAndGet();
        long version = syncOverride != null ? syncOverride : settings.containsKey("sync") ? num(settings.get("sync")) : 1;
        long since = num(p.get("sync"));
        boolean behind = since < version;
        String action = p.getOrDefault("action", "");
        for (String entry : action.split("\\|")) if (!entry.isEmpty()) actions.add(entry);

        block.put("result", 1);
        block.put("msg", "ok");
        block.put("client", client);
        block.put("sync", version);
        block.put("app", app);
        block.put("state", stateOverride != null ? stateOverride : settings.getOrDefault("state", "ok"));
        block.put("db", settings.getOrDefault("db", "none"));
        block.put("cache", settings.getOrDefault("cache", "none"));
        // "new" when a content was created after the client's sync, "modified" when it is behind otherwise.
        block.put("content", !behind ? "none" : hasNewContent(app, since) ? "new" : "modified");
        if (behind) {
            for (String table : TABLES) {
                List<Object> rows = new ArrayList<>();
                for (Object row : readTable(table)) {
                    Object owner = ((Map<?, ?>) row).get(table.equals("app") ? "id" : "app");
                    if (owner == null || num(owner) == app) rows.add(row);
                }
                if (Files.exists(data.resolve(table + ".json"))) answer.put(table, rows);
            }
            Object delete = settings.get("delete");
            if (delete instanceof Map && !((Map<?, ?>) delete).isEmpty()) answer.put("delete", delete);
        }
        say("sync app=" + app + " client=" + client + " sync=" + p.get("sync") + " -> version " + version
                + (behind ? ", tables sent" : ", up to date") + (action.isEmpty() ? "" : ", actions: " + action));
        return answer;
    }

    /** Whether a content row of app was created (ownCreated, epoch seconds) after the client's sync value. */
    private boolean hasNewContent(long app, long since) throws IOException {
        for (Object row : readTable("content")) {
            Map<?, ?> content = (Map<?, ?>) row;
            if (num(content.get("app")) == app && num(content.get("ownCreated")) > since) return true;
        }
        return false;
    }

    private void answerFile(HttpExchange ex, Map<String, String> p) throws IOException {
        long id = num(p.get("id"));
        Map<?, ?> row = findById(readTable("file"), id);
        Path file = null;
        if (row != null && String.valueOf(row.get("hash")).equals(p.get("hash"))
                && (!p.containsKey("app") || num(p.get("app")) == num(row.get("app")))) {
            String ext = row.get("ext") == null ? "" : String.valueOf(row.get("ext"));
            file = data.resolve("files").resolve(id + (ext.isEmpty() ? "" : "." + ext));
        }
        if (file == null || !Files.isRegularFile(file)) {
            say("file id=" + id + " hash=" + p.get("hash") + " -> 404");
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            say("file id=" + id + " -> " + file.getFileName());
            Object mime = row.get("mime");
            send(ex, 200, mime == null || "".equals(mime) ? "application/octet-stream" : String.valueOf(mime),
                    Files.readAllBytes(file));
        }
    }

    private static Map<?, ?> findById(List<Object> rows, long id) {
        for (Object row : rows) {
            if (row instanceof Map && num(((Map<?, ?>) row).get("id")) == id) return (Map<?, ?>) row;
        }
        return null;
    }

    private List<Object> readTable(String table) throws IOException {
        Path file = data.resolve(table + ".json");
        if (!Files.exists(file)) return new ArrayList<>();
        Object value = Json.parse(Files.readString(file, StandardCharsets.UTF_8));
        if (!(value instanceof List)) throw new IOException(file + " holds no JSON array");
        @SuppressWarnings("unchecked") List<Object> rows = (List<Object>) value;
        return rows;
    }

    private Map<String, Object> readObject(String name) throws IOException {
        Path file = data.resolve(name);
        if (!Files.exists(file)) return new LinkedHashMap<>();
        Object value = Json.parse(Files.readString(file, StandardCharsets.UTF_8));
        if (!(value instanceof Map)) throw new IOException(file + " holds no JSON object");
        @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) value;
        return map;
    }

    /** A number, or a text holding one; anything else is 0. */
    private static long num(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        try {
            return value == null ? 0 : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void sendJson(HttpExchange ex, Object value) throws IOException {
        StringBuilder sb = new StringBuilder();
        Json.write(sb, value);
        send(ex, 200, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private void say(String line) {
        if (verbose) System.out.println(line);
    }

    /** Just enough JSON: objects become LinkedHashMaps, arrays Lists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.i != text.length()) throw json.error("text after the value");
            return value;
        }

        private Object value() {
            space();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                if (!take('}')) {
                    do {
                        space();
                        String key = string();
                        if (!take(':')) throw error("':' expected");
                        map.put(key, value());
                    } while (take(','));
                    if (!take('}')) throw error("'}' expected");
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                if (!take(']')) {
                    do list.add(value()); while (take(','));
                    if (!take(']')) throw error("']' expected");
                }
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            try {
                return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
            } catch (NumberFormatException e) {
                throw error("bad value");
            }
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw error("string expected");
            StringBuilder sb = new StringBuilder();
            for (i++; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"') {
                    i++;
                    return sb.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(++i);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
            throw error("unterminated string");
        }

        private boolean take(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }

        static void write(StringBuilder sb, Object value) {
            if (value instanceof Map) {
                sb.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    sb.append(sep);
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                    sep = ",";
                }
                sb.append('}');
            } else if (value instanceof List) {
                sb.append('[');
                String sep = "";
                for (Object item : (List<?>) value) {
                    sb.append(sep);
                    write(sb, item);
                    sep = ",";
                }
                sb.append(']');
            } else if (value instanceof String) {
                sb.append('"');
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c == '\n') sb.append("\\n");
                    else if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            } else {
                sb.append(value); // Number, Boolean or null
            }
        }
    }
}
