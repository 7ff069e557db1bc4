package com.lannemex.usm.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend server, for tests and the start: a small HTTP server on a free
 * loopback port that answers the app's calls under /app-2 from the data in stubs/data (the top-level
 * keys of every .json file there), kept in memory while it runs. Every answer is HTTP 200 with
 * a JSON object carrying "success"; a call without a valid PHPSESSID session cookie gets success
 * 408. Files named by the data are served under /files/.
 */
public class BackendServer {
    /** Handles one route; the answer is the JSON object sent back. */
    public interface Handler {
        JsonObject handle(Request request);
    }

    /** One call: its path groups, form or query fields, and the member of its session. */
    public static class Request {
        public final String method;
        public final Matcher path;
        public final Map<String, String> form;
        public final JsonObject member;
        JsonObject loggedIn;

        Request(String method, Matcher path, Map<String, String> form, JsonObject member) {
            this.method = method;
            this.path = path;
            this.form = form;
            this.member = member;
        }

        public String field(String name) {
            return form.get(name);
        }

        /** Starts a session for the member; the answer sets its cookie. */
        public void logIn(JsonObject who) {
            loggedIn = who;
        }
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final boolean open;
        final Handler handler;

        Route(String method, String pattern, boolean open, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(pattern);
            this.open = open;
            this.handler = handler;
        }
    }

    public final JsonObject data;
    private final File files;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, String> calls = new HashMap<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private HttpServer server;

    public BackendServer(File dataDir) throws IOException {
        files = new File(dataDir, "files");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        data = new JsonObject();
        for (File file : dataDir.listFiles((dir, name) -> name.endsWith(".json"))) {
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            JsonObject part = new JsonParser().parse(text.replace("{files}", root() + "/files/")).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : part.entrySet()) {
                data.add(entry.getKey(), entry.getValue());
            }
        }
        SessionApi session = new SessionApi(this);
        new ModuleApi(this, session);
        new ReminderApi(this);
        new MessageApi(this);
        new CoachingApi(this);
        new ForumApi(this);
        new ProfileApi(this);
        MasteryApi mastery = new MasteryApi(this);
        new NotesApi(this, mastery);
        server.createContext("/app-2/", this::answer);
        server.createContext("/files/", this::serveFile);
    }

    /** Starts a server on the data in stubs/data. */
    public static BackendServer start() throws IOException {
        BackendServer backend = new BackendServer(new File("stubs/data"));
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    private String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The base URL the app's usm.base_url setting takes. */
    public String baseUrl() {
        return root() + "/app-2";
    }

    /** The last path called under its first segment, for calls whose answer the app ignores. */
    public String lastCall(String segment) {
        return calls.get(segment);
    }

    /** Adds a route: a method and a regular expression for the path after /app-2. */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, false, handler));
    }

    /** Adds a route that needs no session. */
    public void openRoute(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, true, handler));
    }

    public JsonObject member(String uid) {
        return find(data.getAsJsonArray("members"), "uid", uid);
    }

    public JsonObject module(String id) {
        return find(data.getAsJsonArray("modules"), "id", id);
    }

    /** The first object of the list whose key holds the value, or null. */
    public static JsonObject find(JsonArray list, String key, String value) {
        for (JsonElement e : list) {
            JsonElement held = e.getAsJsonObject().get(key);
            if (held != null && !held.isJsonNull() && held.getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** A module's place in the course, from its module_numbering. */
    public static int numbering(JsonObject module) {
        return Integer.parseInt(module.get("module_numbering").getAsString());
    }

    public static JsonObject answer(int success) {
        JsonObject json = new JsonObject();
        json.addProperty("success", success);
        return json;
    }

    public static JsonObject failure(String message) {
        JsonObject json = answer(0);
        json.addProperty("message", message);
        return json;
    }

    /** The member's own list under the key, made empty at first use. */
    public static JsonArray list(JsonObject owner, String key) {
        if (!owner.has(key)) {
            owner.add(key, new JsonArray());
        }
        return owner.getAsJsonArray(key);
    }

    private JsonObject sessionMember(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String header : cookies) {
            Matcher m = Pattern.compile("PHPSESSID=([0-9a-f]+)").matcher(header);
            while (m.find()) {
                if (sessions.containsKey(m.group(1))) {
                    return sessions.get(m.group(1));
                }
            }
        }
        return null;
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> form = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return form;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath().substring("/app-2".length());
        Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
        form.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        JsonObject reply = null;
        String cookie = null;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (route.method.equals(method) && m.matches()) {
                JsonObject member = sessionMember(exchange);
                if (member == null && !route.open) {
                    reply = answer(408);
                } else {
                    calls.put(path.replaceAll("^/([^/]*).*", "$1"), path);
                    Request request = new Request(method, m, form, member);
                    reply = route.handler.handle(request);
                    if (request.loggedIn != null) {
                        cookie = UUID.randomUUID().toString().replace("-", "");
                        sessions.put(cookie, request.loggedIn);
                    }
                }
                break;
            }
        }
        if (reply == null) {
            reply = failure("Unknown call: " + method + " " + path);
        }
        if (cookie != null) {
            exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + cookie + "; path=/");
        }
        send(exchange, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = new File(files, new File(exchange.getRequestURI().getPath()).getName());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
