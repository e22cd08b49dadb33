/*
 * Stand-in for the school's HTTP gateway server, written for this project's tests and demo.
 * The real server is not available; this stub answers service calls from a JSON data file,
 * serves sample files, accepts uploads and records every request.
 *
 * Run by hand:  java stubs/src/gateway/GatewayStub.java stubs/data.json stubs/files 8080
 * In tests:     GatewayStub stub = new GatewayStub(json, dir); int port = stub.start(0); ... stub.stop();
 *
 * JDK only (com.sun.net.httpserver), so it has its own minimal JSON parser and writer.
 */
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GatewayStub {

    /** One recorded HTTP request. */
    public static final class Call {
        public final String method;
        public final String path;
        public final String className;
        public final String methodName;
        public final String registerCode;
        public final String cookie; // the Cookie header, null when none was sent
        public final Map<String, Object> parameters; // null when not a service call
        public final String body;
        public final byte[] bytes;

        Call(String method, String path, String className, String methodName, String registerCode,
             String cookie, Map<String, Object> parameters, byte[] bytes) {
            this.method = method;
            this.path = path;
            this.className = className;
            this.methodName = methodName;
            this.registerCode = registerCode;
            this.cookie = cookie;
            this.parameters = parameters;
            this.bytes = bytes;
            this.body = new String(bytes, UTF_8);
        }
    }

    private static final String JSON_TYPE = "application/json; charset=utf-8";

    private final Map<String, Object> data;
    private final File filesDir;
    private final List<Call> calls = new ArrayList<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final AtomicInteger uploadCounter = new AtomicInteger();
    private HttpServer server;
    private ExecutorService executor;
    private int port;

    @SuppressWarnings("unchecked")
    public GatewayStub(String dataJson, File filesDir) {
        this.data = (Map<String, Object>) parseJson(dataJson);
        this.filesDir = filesDir;
    }

    public static GatewayStub fromFiles(File dataFile, File filesDir) throws IOException {
        return new GatewayStub(Files.readString(dataFile.toPath(), UTF_8), filesDir);
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        this.port = server.getAddress().getPort();
        return this.port;
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    public String baseAddress() {
        return "http://127.0.0.1:" + port + "/";
    }

    public synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public List<Call> calls(String className, String methodName) {
        List<Call> out = new ArrayList<>();
        for (Call c : calls()) {
            if (Objects.equals(c.className, className) && Objects.equals(c.methodName, methodName)) out.add(c);
        }
        return out;
    }

    /** Bytes uploaded to "/upload/x" (also accepts "upload/x" or the full URL), or null. */
    public byte[] uploaded(String path) {
        if (path.startsWith(baseAddress())) path = path.substring(baseAddress().length());
        while (path.startsWith("/")) path = path.substring(1);
        return uploads.get(path);
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            byte[] bytes = ex.getRequestBody().readAllBytes();
            boolean service = method.equals("POST") && path.startsWith("/services/");
            Map<String, Object> request = null;
            Map<String, Object> params = null;
            RuntimeException badBody = null;
            if (service) {
                try {
                    request = asMap(parseJson(new String(bytes, UTF_8)));
                    params = request.get("parameters") instanceof Map ? asMap(request.get("parameters")) : new LinkedHashMap<>();
                } catch (RuntimeException e) {
                    badBody = e; // still recorded below, then answered with 500
                }
            }
            Call call = new Call(method, path, str(request, "className"), str(request, "methodName"),
                    str(request, "registerCode"), ex.getRequestHeaders().getFirst("Cookie"), params, bytes);
            synchronized (this) {
                calls.add(call);
            }
            if (badBody != null) throw badBody;

            if (service) {
                Map<String, Object> cas = answer(call);
                if (cas.get("setCookie") != null) ex.getResponseHeaders().add("Set-Cookie", (String) cas.get("setCookie"));
                send(ex, 200, JSON_TYPE, toJson(cas.get("answer")).replace("{base}", baseAddress()).getBytes(UTF_8));
            } else if ((method.equals("PUT") || method.equals("POST")) && path.startsWith("/upload/")) {
                uploads.put(path.substring(1), bytes);
                send(ex, 200, JSON_TYPE, "{}".getBytes(UTF_8));
            } else if (method.equals("GET") && path.startsWith("/files/")) {
                sendFile(ex, path.substring("/files/".length()));
            } else if (method.equals("GET") && path.equals("/calls")) {
                send(ex, 200, JSON_TYPE, toJson(callsAsJson()).getBytes(UTF_8));
            } else {
                send(ex, 404, JSON_TYPE, toJson(error("ER00", "Not found: " + method + " " + path)).getBytes(UTF_8));
            }
        } catch (Throwable t) {
            try {
                send(ex, 500, JSON_TYPE, toJson(error("ER00", "Internal error: " + t)).getBytes(UTF_8));
            } catch (Throwable ignored) {
                // the client went away; nothing more to do
            }
        } finally {
            ex.close();
        }
    }

    /**
     * Finds the case for a service call in the data: its "answer" and, when the case has one, the
     * "setCookie" header to send with it (or the generic upload addresses, when no case is given).
     */
    private Map<String, Object> answer(Call call) {
        String key = call.className + "." + call.methodName;
        Object entry = data.get(key);
        if (entry == null && key.equals("uploadService.getUploadURLs")) return map("answer", uploadUrls(call.parameters));
        if (entry == null) return map("answer", error("ER00", "Unknown service " + key));
        if (!(entry instanceof List)) return map("answer", entry);
        for (Object c : (List<?>) entry) {
            Map<String, Object> cas = asMap(c);
            Object when = cas.get("when");
            if (when == null || matches(asMap(when), call.parameters)) return cas;
        }
        if (key.equals("uploadService.getUploadURLs")) return map("answer", uploadUrls(call.parameters));
        return map("answer", error("ER00", "No answer for " + key));
    }

    private static boolean matches(Map<String, Object> when, Map<String, Object> params) {
        for (Map.Entry<String, Object> e : when.entrySet()) {
            if (!params.containsKey(e.getKey()) || !jsonEquals(e.getValue(), params.get(e.getKey()))) return false;
        }
        return true;
    }

    /** Default for uploadService.getUploadURLs: one address per entry of parameters.uploadMimeTypes. */
    private Object uploadUrls(Map<String, Object> params) {
        List<Object> urls = new ArrayList<>();
        Object types = params.get("uploadMimeTypes");
        int count = types instanceof List ? ((List<?>) types).size() : 0;
        for (int i = 0; i < count; i++) {
            int n = uploadCounter.incrementAndGet();
            urls.add(map("uploadUrl", "{base}upload/" + n, "filePath", "uploads/" + n));
        }
        return map("status", "OK", "data", map("uploadURLs", urls));
    }

    private void sendFile(HttpExchange ex, String name) throws IOException {
        File f = filesDir == null || name.isEmpty() || name.contains("..") ? null : new File(filesDir, name);
        if (f == null || !f.isFile()) {
            send(ex, 404, JSON_TYPE, toJson(error("ER00", "No such file: " + name)).getBytes(UTF_8));
            return;
        }
        send(ex, 200, contentType(name), Files.readAllBytes(f.toPath()));
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return switch (ext) {
            case "pdf" -> "application/pdf";
            case "jpg", "jpeg" -> "image/jpeg";
            case "png" -> "image/png";
            case "mp4" -> "video/mp4";
            case "txt" -> "text/plain; charset=utf-8";
            case "html", "htm" -> "text/html; charset=utf-8";
            default -> "application/octet-stream";
        };
    }

    private List<Object> callsAsJson() {
        List<Object> out = new ArrayList<>();
        for (Call c : calls()) {
            out.add(map("method", c.method, "path", c.path, "className", c.className,
                    "methodName", c.methodName, "cookie", c.cookie, "parameters", c.parameters));
        }
        return out;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static Map<String, Object> error(String code, String message) {
        return map("status", "ERROR", "error", map("code", code, "message", message));
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (!(o instanceof Map)) throw new IllegalArgumentException("JSON object expected");
        return (Map<String, Object>) o;
    }

    private static String str(Map<String, Object> m, String key) {
        Object v = m == null ? null : m.get(key);
        return v == null ? null : String.valueOf(v);
    }

    // ---- minimal JSON: objects -> LinkedHashMap, arrays -> ArrayList, Long/Double, String, Boolean, null ----

    /** Deep equality of parsed JSON values; numbers compare by value (1 equals 1.0). */
    private static boolean jsonEquals(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a instanceof Map && b instanceof Map) {
            Map<?, ?> ma = (Map<?, ?>) a, mb = (Map<?, ?>) b;
            if (!ma.keySet().equals(mb.keySet())) return false;
            for (Object k : ma.keySet()) if (!jsonEquals(ma.get(k), mb.get(k))) return false;
            return true;
        }
        if (a instanceof List && b instanceof List) {
            List<?> la = (List<?>) a, lb = (List<?>) b;
            if (la.size() != lb.size()) return false;
            for (int i = 0; i < la.size(); i++) if (!jsonEquals(la.get(i), lb.get(i))) return false;
            return true;
        }
        return Objects.equals(a, b);
    }

    public static Object parseJson(String text) {
        Parser p = new Parser(text);
        Object v = p.value();
        p.skipSpace();
        if (p.pos != text.length()) throw p.fail("trailing text");
        return v;
    }

    public static String toJson(Object v) {
        StringBuilder sb = new StringBuilder();
        write(sb, v);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof String) {
            writeString(sb, (String) v);
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v);
        } else if (v instanceof Map) {
            String sep = "{";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                sep = ",";
                writeString(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append(sep.equals("{") ? "{}" : "}");
        } else if (v instanceof List) {
            String sep = "[";
            for (Object o : (List<?>) v) {
                sb.append(sep);
                sep = ",";
                write(sb, o);
            }
            sb.append(sep.equals("[") ? "[]" : "]");
        } else {
            writeString(sb, v.toString());
        }
    }

    private static void writeString(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        sb.append('"');
    }

    private static final class Parser {
        final String s;
        int pos;

        Parser(String s) { this.s = s; }

        IllegalArgumentException fail(String what) {
            return new IllegalArgumentException("Bad JSON at " + pos + ": " + what);
        }

        void skipSpace() {
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
        }

        char peek() {
            skipSpace();
            if (pos >= s.length()) throw fail("unexpected end");
            return s.charAt(pos);
        }

        void expect(char c) {
            if (peek() != c) throw fail("expected '" + c + "'");
            pos++;
        }

        Object value() {
            char c = peek();
            if (c == '{') return object();
            if (c == '[') return array();
            if (c == '"') return string();
            if (s.startsWith("true", pos)) { pos += 4; return Boolean.TRUE; }
            if (s.startsWith("false", pos)) { pos += 5; return Boolean.FALSE; }
            if (s.startsWith("null", pos)) { pos += 4; return null; }
            if (c == '-' || Character.isDigit(c)) return number();
            throw fail("unexpected '" + c + "'");
        }

        Map<String, Object> object() {
            Map<String, Object> m = new LinkedHashMap<>();
            expect('{');
            if (peek() == '}') { pos++; return m; }
            while (true) {
                if (peek() != '"') throw fail("expected key");
                String key = string();
                expect(':');
                m.put(key, value());
                if (peek() == ',') { pos++; continue; }
                expect('}');
                return m;
            }
        }

        List<Object> array() {
            List<Object> l = new ArrayList<>();
            expect('[');
            if (peek() == ']') { pos++; return l; }
            while (true) {
                l.add(value());
                if (peek() == ',') { pos++; continue; }
                expect(']');
                return l;
            }
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                if (pos >= s.length()) throw fail("unterminated string");
                char c = s.charAt(pos++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                if (pos >= s.length()) throw fail("unterminated string");
                char e = s.charAt(pos++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u':
                        if (pos + 4 > s.length()) throw fail("bad \\u escape");
                        sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        pos += 4;
                        break;
                    default: sb.append(e); // \" \\ \/
                }
            }
        }

        Object number() {
            int start = pos;
            while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0) pos++;
            String n = s.substring(start, pos);
            try {
                boolean integer = n.matches("-?\\d{1,18}");
                return integer ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
            } catch (NumberFormatException ex) {
                throw fail("bad number " + n);
            }
        }
    }

    // ---- command line ----

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java GatewayStub.java dataFile [filesDir] [port]");
            System.exit(2);
        }
        File filesDir = args.length > 1 ? new File(args[1]) : null;
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8080;
        GatewayStub stub = fromFiles(new File(args[0]), filesDir);
        stub.start(port);
        System.out.println("GatewayStub listening on " + stub.baseAddress());
    }
}
