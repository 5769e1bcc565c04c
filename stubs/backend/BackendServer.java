// Stand-in for the app's backend (node list, node VPN config, app config, install info, access token,
// ad price report) and for the geo-IP service. Every answer is computed from the request and the node
// data in stubs/backend/nodes.json. Run: java stubs/backend/BackendServer.java [port] [nodes.json]
// (port 8080 by default, which ApiConfig.baseUrl points at); tests: BackendServer.start(0).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class BackendServer {

    static final String LISTING = "/internet/platform/mobile/release1/nodepoint/getListing";
    static final String NODE_CONFIG = "/internet/platform/mobile/release1/nodepoint/getConfig";
    static final String APP_CONFIG = "/system/dotcloud/application/v1/appsconfig";
    static final String INSTALL_INFO = "/center/dotcloud/app/v1/user/installinfo";
    static final String ACCESS_TOKEN = "/center/platform/appliance/versions1.0/accessToken";
    static final String AD_PRICE = "/middleground/paas/utility/v1/ipAddress/cost";
    static final String GEO_IP = "/geoip/";

    private final HttpServer server;
    private final Map<String, Object> data;
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    // Install records by machineKey: how often each device reported its installation.
    private final Map<String, AtomicInteger> installs = new ConcurrentHashMap<>();

    private BackendServer(int port, Path nodesFile) throws IOException {
        data = asMap(new Json(Files.readString(nodesFile)).parse());
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on 127.0.0.1 (port 0 = any free port) with stubs/backend/nodes.json. */
    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, Path.of(System.getProperty("backend.nodes", "stubs/backend/nodes.json")));
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** How many requests reached path. */
    public int count(String path) {
        AtomicInteger n = hits.get(path);
        return n == null ? 0 : n.get();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path nodes = Path.of(args.length > 1 ? args[1] : System.getProperty("backend.nodes", "stubs/backend/nodes.json"));
        BackendServer s = new BackendServer(port, nodes);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + s.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] body;
            try (InputStream in = ex.getRequestBody()) {
                body = in.readAllBytes();
            }
            String key = path.startsWith(GEO_IP) ? GEO_IP : path;
            hits.computeIfAbsent(key, k -> new AtomicInteger()).incrementAndGet();
            switch (key) {
                case LISTING: reply(ex, 200, listing(query)); break;
                case NODE_CONFIG: reply(ex, 200, nodeConfig(query)); break;
                case APP_CONFIG: reply(ex, 200, appConfig(query)); break;
                case INSTALL_INFO: installInfo(ex, body); break;
                case ACCESS_TOKEN: reply(ex, 200, accessToken(body)); break;
                case AD_PRICE: reply(ex, 200, adPrice(query)); break;
                case GEO_IP: geoIp(ex, path.substring(GEO_IP.length())); break;
                default: reply(ex, 404, obj("message", "no such path: " + path));
            }
        } catch (Exception e) {
            reply(ex, 500, obj("message", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    // ---- endpoints ----

    private Map<String, Object> listing(Map<String, String> q) {
        if (isEmpty(q.get("applianceId"))) return obj("state", 400, "news", "applianceId is required");
        String lang = isEmpty(q.get("lang")) ? "en" : q.get("lang");
        List<Object> news = new ArrayList<>();
        for (Map<String, Object> n : nodes()) {
            Map<String, Object> names = asMap(n.get("names"));
            Object name = names.containsKey(lang) ? names.get(lang) : names.get("en");
            news.add(obj("id", n.get("id"), "nodeNames", obj("en", name), "enSimpleName", n.get("country"),
                    "nodeIp", n.get("ip"), "isVip", n.get("vip")));
        }
        return obj("state", 200, "news", news);
    }

    private Map<String, Object> nodeConfig(Map<String, String> q) {
        Map<String, Object> n = nodeById(q.get("nodeId"));
        if (n == null) return obj("state", 404, "news", "no node " + q.get("nodeId"));
        String config = "client\n" +
                "dev tun\n" +
                "proto " + n.get("proto") + "\n" +
                "remote " + n.get("ip") + " " + n.get("port") + "\n" +
                "resolv-retry infinite\n" +
                "nobind\n" +
                "persist-key\n" +
                "persist-tun\n" +
                "auth-user-pass\n" +
                "verb 3\n";
        return obj("state", 200, "news", config);
    }

    private Map<String, Object> appConfig(Map<String, String> q) {
        if (isEmpty(q.get("mobileId")) || isEmpty(q.get("facilitiesNum"))) {
            return obj("status", 400, "message", "mobileId and facilitiesNum are required");
        }
        return obj("status", 200, "intel", data.get("config"));
    }

    private void installInfo(HttpExchange ex, byte[] body) throws IOException {
        Map<String, Object> info;
        try {
            info = asMap(new Json(new String(body, StandardCharsets.UTF_8)).parse());
        } catch (RuntimeException e) {
            reply(ex, 400, obj("message", "body is not a JSON object"));
            return;
        }
        Object machineKey = info == null ? null : info.get("machineKey");
        if (machineKey == null || isEmpty(machineKey.toString())) {
            reply(ex, 400, obj("message", "machineKey is required"));
            return;
        }
        int count = installs.computeIfAbsent(machineKey.toString(), k -> new AtomicInteger()).incrementAndGet();
        reply(ex, 200, obj("state", 200, "news", obj("machineKey", machineKey, "reports", count)));
    }

    private Map<String, Object> accessToken(byte[] body) throws Exception {
        if (body.length == 0) return obj("returnStatus", 400, "message", "device key is required");
        long now = System.currentTimeMillis();
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(body);
        sha.update(Long.toString(now).getBytes(StandardCharsets.UTF_8));
        StringBuilder token = new StringBuilder();
        for (byte b : sha.digest()) token.append(String.format("%02x", b));
        long lifetime = (long) num(data.get("tokenLifetimeSeconds"));
        return obj("returnStatus", 200, "dataInfo", obj("accessToken", token.toString(), "expireTime", now + lifetime * 1000));
    }

    private Map<String, Object> adPrice(Map<String, String> q) {
        double micros;
        try {
            micros = Double.parseDouble(q.get("adValue"));
        } catch (RuntimeException e) {
            return obj("state", 400, "news", "adValue must be a number");
        }
        return obj("state", 200, "news", obj("ip", q.get("ip"), "posterKey", q.get("posterKey"),
                "currency", q.get("currency"), "amount", micros / 1_000_000));
    }

    private void geoIp(HttpExchange ex, String rest) throws IOException {
        String ip = rest.replaceAll("^/+", "");
        // No address (or the text "null") asks about the caller itself.
        if (ip.isEmpty() || ip.equals("null")) ip = ex.getRemoteAddress().getAddress().getHostAddress();
        for (Map<String, Object> n : nodes()) {
            if (ip.equals(n.get("ip"))) {
                Map<String, Object> g = asMap(n.get("geo"));
                reply(ex, 200, obj("ip", ip, "country_code", n.get("country"), "city", g.get("city"),
                        "country", g.get("country"), "region", g.get("region"),
                        "latitude", g.get("latitude"), "longitude", g.get("longitude")));
                return;
            }
        }
        for (Object o : (List<?>) data.get("addresses")) {
            Map<String, Object> a = asMap(o);
            if (ip.equals(a.get("ip"))) {
                reply(ex, 200, a);
                return;
            }
        }
        reply(ex, 404, obj("message", "no location for " + ip));
    }

    // ---- helpers ----

    private List<Map<String, Object>> nodes() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Object o : (List<?>) data.get("nodes")) list.add(asMap(o));
        return list;
    }

    private Map<String, Object> nodeById(String id) {
        for (Map<String, Object> n : nodes()) if (String.valueOf(n.get("id")).equals(id)) return n;
        return null;
    }

    private static void reply(HttpExchange ex, int code, Object json) throws IOException {
        byte[] out = Json.write(json).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        ex.getResponseBody().write(out);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static double num(Object o) {
        return ((Number) o).doubleValue();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        if (o != null && !(o instanceof Map)) throw new IllegalArgumentException("not a JSON object");
        return (Map<String, Object>) o;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /** Minimal JSON reader/writer (objects, arrays, strings, numbers, booleans, null). */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object parse() {
            Object v = value();
            ws();
            if (i != s.length()) throw error();
            return v;
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (peek('}')) return m;
                do {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                } while (peek(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                ws();
                if (peek(']')) return l;
                do {
                    l.add(value());
                    ws();
                } while (peek(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            if (start == i) throw error();
            String n = s.substring(start, i);
            if (n.matches("-?\\d+")) return Long.parseLong(n);
            return Double.parseDouble(n);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw error();
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean peek(char c) {
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) {
            if (!peek(c)) throw error();
        }

        private RuntimeException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(v, b);
            return b.toString();
        }

        private static void write(Object v, StringBuilder b) {
            if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(o, b);
                }
                b.append(']');
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    switch (c) {
                        case '"': b.append("\\\""); break;
                        case '\\': b.append("\\\\"); break;
                        case '\n': b.append("\\n"); break;
                        case '\r': b.append("\\r"); break;
                        case '\t': b.append("\\t"); break;
                        default:
                            if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                            else b.append(c);
                    }
                }
                b.append('"');
            } else {
                b.append(v);
            }
        }
    }
}
