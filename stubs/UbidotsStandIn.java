// Stands in for the Ubidots cloud (its REST API v1.6, e.g. http://things.ubidots.com/api/v1.6) for
// the app's Ubidots server (ClassServerUbidots). Plain Java, JDK only, on loopback:
//     java stubs/UbidotsStandIn.java <port> <token>
// then set the server's address to http://127.0.0.1:<port>/api/v1.6 and its token to <token>.
// It keeps the posted values per variable ID and answers, in one-line JSON:
//   POST /api/v1.6/collections/values/?force=true&token=T   body [{"variable":"<id>","value":v},...]
//        -> [{"status_code":201},...] (400 with "errors" for an item without a variable)
//   GET  /api/v1.6/variables/<id>/values/?page_size=N&token=T  -> the newest N values, newest first
//   GET  /api/v1.6/variables/<id>/values/?start=MS&token=T     -> the values since MS, newest first
//        (one page: 50 at most unless page_size says otherwise, as the service pages)
// A wrong or missing token gets 401 with {"detail":...}, as the service answers.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UbidotsStandIn {
    static final Pattern VALUES_PATH = Pattern.compile("/api/v1\\.6/variables/([^/]+)/values/");
    static final Pattern ITEM = Pattern.compile("\\{[^}]*\\}");
    static final Pattern VARIABLE = Pattern.compile("\"variable\"\\s*:\\s*\"([^\"]*)\"");
    static final Pattern VALUE = Pattern.compile("\"value\"\\s*:\\s*(-?[0-9.eE+-]+)");

    final String token;
    final Map<String, List<double[]>> values = new HashMap<>();   // id -> {created_at, value}, oldest first
    long lastDate = 0;

    UbidotsStandIn(String token) {
        this.token = token;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        UbidotsStandIn standIn = new UbidotsStandIn(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", standIn::handle);
        server.start();
        System.out.println("Ubidots stand-in on http://127.0.0.1:" + port + "/api/v1.6");
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        Matcher valuesPath = VALUES_PATH.matcher(path);
        int code = 200;
        String body;
        if (!token.equals(query.get("token"))) {
            code = 401;
            body = "{\"detail\": \"Authentication credentials were not provided.\"}";
        } else if (ex.getRequestMethod().equals("POST") && path.equals("/api/v1.6/collections/values/")) {
            body = post(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } else if (ex.getRequestMethod().equals("GET") && valuesPath.matches()) {
            body = values(valuesPath.group(1), query);
        } else {
            code = 404;
            body = "{\"detail\": \"Not found.\"}";
        }
        byte[] bytes = (body + "\n").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    String post(String body) {
        StringBuilder reply = new StringBuilder("[");
        Matcher item = ITEM.matcher(body);
        while (item.find()) {
            Matcher variable = VARIABLE.matcher(item.group());
            Matcher value = VALUE.matcher(item.group());
            if (reply.length() > 1) reply.append(',');
            if (variable.find() && variable.group(1).length() > 0 && value.find()) {
                // Every stored value gets its own date, so the newest is always last.
                lastDate = Math.max(System.currentTimeMillis(), lastDate + 1);
                values.computeIfAbsent(variable.group(1), k -> new ArrayList<>()).add(new double[]{lastDate, Double.parseDouble(value.group(1))});
                reply.append("{\"status_code\":201}");
            } else reply.append("{\"status_code\":400,\"errors\":{\"variable\":[\"This field is required.\"]}}");
        }
        return reply.append(']').toString();
    }

    String values(String id, Map<String, String> query) {
        List<double[]> list = values.getOrDefault(id, new ArrayList<>());
        int pageSize = query.containsKey("page_size") ? Integer.parseInt(query.get("page_size")) : 50;
        long start = query.containsKey("start") ? Long.parseLong(query.get("start")) : 0;
        StringBuilder results = new StringBuilder();
        int count = 0;
        for (int i = list.size() - 1; i >= 0 && count < pageSize; i--) {
            double[] v = list.get(i);
            if (v[0] < start) continue;
            if (count++ > 0) results.append(',');
            long date = (long) v[0];
            results.append("{\"value\":").append(v[1]).append(",\"created_at\":").append(date).append('}');
        }
        return "{\"count\":" + count + ",\"next\":null,\"previous\":null,\"results\":[" + results + "]}";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null)
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq > 0) map.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return map;
    }
}
