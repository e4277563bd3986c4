/*
 * Stand-in for the servers the app talks to (its backend at root_domain, Google's maps web
 * services, MapQuest's route matrix and car2go's API and OAuth endpoints; none reachable here):
 * one HTTP server that dispatches by path and computes answers from the request and
 * data/city.json (read from the class path as /city.json).
 */
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One HTTP server on the loopback address answers for several remote services: each request is
 * parsed into a Req, with query parameters plus any urlencoded form body, then routed by path
 * prefix to the Car2Go, Backend or Google handler, and that handler's Reply is written back. A
 * null reply or an unmatched path yields a plain-text 404, and any exception yields a 500 carrying
 * the exception's text. The order of the prefix checks matters, since the car2go paths under /api/
 * must be tested before the backend's wider /api/ and /stub/ prefixes catch them.
 */
public class StubServer {

    static final Gson GSON = new Gson();

    private final HttpServer mServer;
    private final ExecutorService mExecutor;
    final City city;
    private final Backend mBackend;
    private final Google mGoogle;
    private final Car2Go mCar2Go;

    private StubServer(int port) throws IOException {
        city = City.load();
        mBackend = new Backend(city);
        mGoogle = new Google(city);
        mCar2Go = new Car2Go(city);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mExecutor = Executors.newFixedThreadPool(4);
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks any free port. */
    public static StubServer start(int port) throws IOException {
        return new StubServer(port);
    }

    public int port() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("stub server on http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Req req = new Req(exchange);
            String path = req.path;
            if (path.startsWith("/api/v2.1/") || path.startsWith("/api/reqtoken")
                    || path.startsWith("/api/authorize") || path.startsWith("/api/accesstoken")) {
                reply = mCar2Go.handle(req);
            } else if (path.startsWith("/api/") || path.startsWith("/stub/")) {
                reply = mBackend.handle(req);
            } else if (path.startsWith("/maps/api/") || path.startsWith("/directions/v2/")) {
                reply = mGoogle.handle(req);
            } else {
                reply = null;
            }
            if (reply == null) {
                reply = Reply.text(404, "text/plain", "no such path: " + req.method + " " + path);
            }
        } catch (Exception e) {
            reply = Reply.text(500, "text/plain", e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        exchange.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    /** One request: method, path, decoded query (plus form body) parameters, raw body and headers. */
    static class Req {
        final String method;
        final String path;
        final Map<String, String> params = new LinkedHashMap<String, String>();
        final String body;
        final HttpExchange exchange;

        Req(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, params);
            }
        }

        String param(String name) {
            return params.get(name);
        }

        String param(String name, String fallback) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? fallback : v;
        }

        boolean has(String name) {
            String v = params.get(name);
            return v != null && !v.isEmpty();
        }

        /** Reads a number sent with either '.' or ',' as the decimal separator (the app's "%f"). */
        double num(String name, double fallback) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? fallback : Double.parseDouble(v.trim().replace(',', '.'));
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** http://host:port of this server as the client addressed it. */
        String base() {
            String host = header("Host");
            return "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort());
        }
    }

    static class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        static Reply json(Object value) {
            return text(200, "application/json; charset=utf-8", GSON.toJson(value));
        }

        static Reply text(int code, String type, String text) {
            return new Reply(code, type, text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply redirect(String location) {
            Reply r = text(302, "text/html; charset=utf-8", "<a href=\"" + location + "\">continue</a>");
            r.headers.put("Location", location);
            return r;
        }
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(key), decode(value));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A JSON object built from alternating keys and values; null values are left out. */
    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (keysAndValues[i + 1] != null) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    static List<Object> list(Object... items) {
        List<Object> list = new ArrayList<Object>();
        for (Object o : items) list.add(o);
        return list;
    }

    /** Great-circle distance in metres. */
    static double haversine(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Google's encoded polyline format for points given as {lat, lng}. */
    static String encodePolyline(List<double[]> points) {
        StringBuilder out = new StringBuilder();
        long prevLat = 0, prevLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - prevLat, out);
            encodeValue(lng - prevLng, out);
            prevLat = lat;
            prevLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    /** Parses "lat,lng". */
    static double[] latLng(String s) {
        String[] parts = s.trim().split(",");
        return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    static double round(double value, int decimals) {
        double f = Math.pow(10, decimals);
        return Math.round(value * f) / f;
    }
}
