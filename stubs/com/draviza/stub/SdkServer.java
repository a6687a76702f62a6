// Stand-in for the game's SDK server (accounts, binding, FAQ, role, purchase, promotion, analytics): an in-process
// JDK HTTP server on 127.0.0.1 that answers every request from what it is sent and what it has stored.
package com.draviza.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.*;

public final class SdkServer {
    public static final Map<String, JsonObject> users = new LinkedHashMap<>();      // user id -> user
    public static final Map<String, String> tokens = new HashMap<>();               // access token -> user id
    public static final Map<String, Set<String>> devices = new HashMap<>();         // user id -> deviceIds seen
    public static final Map<String, String> signins = new HashMap<>();              // user id -> last login time
    public static final Map<String, JsonObject> binds = new LinkedHashMap<>();      // "FACEBOOK:account" -> binding
    public static final Map<String, JsonObject> roles = new HashMap<>();            // user id -> last role upload
    public static final Map<String, JsonObject> orders = new LinkedHashMap<>();     // orderId -> verified order
    public static final Map<String, Integer> promotions = new HashMap<>();          // "type/roleId" -> 0|1 shown
    public static final Map<String, JsonObject> questions = new LinkedHashMap<>();  // _id -> question
    public static final List<JsonElement> traces = new ArrayList<>();
    private static HttpServer server;
    private static int seq;

    /** A request the server refuses: answered with this code and message. */
    private static final class Refused extends RuntimeException {
        final int code;
        Refused(int code, String message) { super(message); this.code = code; }
    }

    public static void start() { start(18765); }

    /** Starts with empty state (stopping a running instance first). */
    public static void start(int port) {
        stop();
        synchronized (SdkServer.class) {
            for (Map<?, ?> m : Arrays.asList(users, tokens, devices, signins, binds, roles, orders, promotions, questions)) m.clear();
            traces.clear();
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            server.createContext("/", SdkServer::handle);
            server.start();
        }
    }

    // Stops outside the class lock: stopping waits for the request being handled, which takes that lock.
    public static void stop() {
        HttpServer running;
        synchronized (SdkServer.class) {
            running = server;
            server = null;
        }
        if (running != null) running.stop(0);
    }

    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        int code = 0;
        String message = "ok", html = null;
        JsonElement data = new JsonObject();
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text);
            synchronized (SdkServer.class) {
                String[] p = path.replaceAll("^/+|/+$", "").split("/");
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                String device = ex.getRequestHeaders().getFirst("deviceId"), token = ex.getRequestHeaders().getFirst("accessToken");
                if (path.equals("/common/promotion/page")) html = promotionPage(q);
                else data = route(method, p, q, body, device, token);
            }
        } catch (Refused r) {
            code = r.code;
            message = r.getMessage();
        } catch (RuntimeException e) {
            code = 500;
            message = String.valueOf(e);
        }
        System.out.println("SdkServer " + method + " " + path + " -> " + (html != null ? "page" : code + " " + message));
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        answer.add("data", data);
        byte[] out = (html != null ? html : answer.toString()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", (html != null ? "text/html" : "application/json") + "; charset=utf-8");
        ex.sendResponseHeaders(code == 404 ? 404 : 200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private static JsonElement route(String m, String[] p, Map<String, String> q, JsonElement body, String device, String token) {
        String at = m + " " + String.join("/", p);
        JsonObject b = body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        if (at.equals("POST v3/login") || at.equals("POST common/guest/uuid")) return login(b, device);
        if (at.equals("GET v3/accounts")) return accounts(device);
        if (at.equals("GET v3/binding")) return binding(me(token));
        if (m.equals("POST") && p.length == 3 && p[0].equals("v3")) {
            if (p[1].equals("bind")) return shown(bind(me(token), p[2].toUpperCase(Locale.ROOT), b));
            if (p[1].equals("unbind")) return shown(unbind(me(token), p[2].toUpperCase(Locale.ROOT)));
            if (p[1].equals("inheritances")) return inherit(p[2].toUpperCase(Locale.ROOT), b, device);
        }
        if (at.equals("POST common/role")) {
            roles.put(me(token).get("id").getAsString(), b);
            return b;
        }
        if (at.equals("POST common/pay/verify")) return verify(b, token);
        if (at.equals("GET common/promotion/status")) {
            JsonObject d = new JsonObject();
            d.addProperty("type", q.get("type"));
            d.addProperty("status", promotions.getOrDefault(q.get("type") + "/" + q.get("roleId"), 0));
            return d;
        }
        if (p[0].equals("faq") && p.length >= 2 && p[1].equals("questions")) return faq(m, p, q, b);
        if (at.equals("POST analytics/trace")) {
            if (body.isJsonArray()) body.getAsJsonArray().forEach(traces::add);
            else traces.add(body);
            JsonObject d = new JsonObject();
            d.addProperty("count", traces.size());
            return d;
        }
        throw new Refused(404, "no endpoint " + at);
    }

    // Device logins find the device account (or, naming a userUid, that user if it owns the account); platform
    // logins find the user bound to the platform account, else create one bound to it. Each issues a new token.
    private static JsonObject login(JsonObject b, String device) {
        String account = need(b, "account"), type = str(b, "openType"), asked = str(b, "userUid");
        JsonObject user = null;
        if (type == null || type.equals("DEVICE") || type.equals("GUEST")) {
            if (asked != null && !asked.isEmpty()) {
                for (JsonObject u : users.values())
                    if ((asked.equals(str(u, "userUid")) || asked.equals(str(u, "id"))) && owns(u, account)) user = u;
                if (user == null) throw new Refused(100102, "user " + asked + " not found for account " + account);
            } else {
                for (JsonObject u : users.values())
                    if (account.equals(str(u, "account")) && "DEVICE".equals(str(u, "openType"))) user = u;
            }
            if (user == null) user = create(account, "DEVICE", str(b, "nickName"));
        } else {
            JsonObject bound = binds.get(type + ":" + account);
            if (bound != null) user = users.get(bound.get("userId").getAsString());
            else bind(user = create(account, type, str(b, "nickName")), type, b);
        }
        if (device != null) devices.computeIfAbsent(str(user, "id"), k -> new LinkedHashSet<>()).add(device);
        signins.put(str(user, "id"), now());
        user.addProperty("accessToken", newToken());
        user.addProperty("refreshToken", newToken());
        tokens.put(str(user, "accessToken"), str(user, "id"));
        JsonObject answer = user.deepCopy();
        user.addProperty("isCreate", 0);
        return answer;
    }

    private static JsonObject create(String account, String openType, String nickName) {
        int n = ++seq;
        JsonObject u = new JsonObject();
        u.addProperty("id", String.valueOf(10000 + n));
        u.addProperty("userId", String.valueOf(10000 + n));
        u.addProperty("userUid", "U" + UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase(Locale.ROOT));
        u.addProperty("uid", String.valueOf(900000000 + n));
        u.addProperty("account", account);
        u.addProperty("nickName", nickName);
        u.addProperty("openType", openType);
        u.addProperty("isCreate", 1);
        u.addProperty("auth", false);
        users.put(str(u, "id"), u);
        return u;
    }

    private static boolean owns(JsonObject u, String account) {
        if (account.equals(str(u, "account"))) return true;
        for (JsonObject bound : binds.values())
            if (account.equals(str(bound, "account")) && str(u, "id").equals(str(bound, "userId"))) return true;
        return false;
    }

    private static JsonObject me(String token) {
        JsonObject u = token == null ? null : users.get(tokens.get(token));
        if (u == null) throw new Refused(100401, "not logged in");
        return u;
    }

    private static JsonObject accounts(String device) {
        JsonArray array = new JsonArray();
        for (JsonObject u : users.values()) {
            if (device == null || !devices.getOrDefault(str(u, "id"), Set.of()).contains(device)) continue;
            JsonObject a = new JsonObject(), role = roles.getOrDefault(str(u, "id"), new JsonObject());
            a.addProperty("roleName", str(role, "role_name"));
            a.addProperty("roleLevel", str(role, "role_level"));
            a.addProperty("signinTime", signins.get(str(u, "id")));
            a.addProperty("authId", str(u, "account"));
            a.addProperty("userId", str(u, "userId"));
            a.addProperty("userUid", str(u, "userUid"));
            array.add(a);
        }
        return wrap(array);
    }

    private static JsonObject binding(JsonObject user) {
        JsonArray array = new JsonArray();
        for (String type : new String[]{"FACEBOOK", "GOOGLE"}) {
            JsonObject s = new JsonObject(), bound = boundOf(user, type);
            s.addProperty("openType", type);
            s.addProperty("bindStatus", bound != null);
            if (bound != null) s.addProperty("nickName", str(bound, "nickName"));
            array.add(s);
        }
        return wrap(array);
    }

    private static JsonObject boundOf(JsonObject user, String type) {
        for (JsonObject bound : binds.values())
            if (type.equals(str(bound, "openType")) && str(user, "id").equals(str(bound, "userId"))) return bound;
        return null;
    }

    private static JsonObject bind(JsonObject user, String type, JsonObject b) {
        String account = need(b, "account");
        JsonObject bound = binds.get(type + ":" + account);
        if (bound != null && !str(user, "id").equals(str(bound, "userId")))
            throw new Refused(200201, type + " account " + account + " is bound to another user");
        JsonObject old = boundOf(user, type);
        if (old != null) binds.remove(type + ":" + str(old, "account"));
        JsonObject n = new JsonObject();
        n.addProperty("userId", str(user, "id"));
        n.addProperty("openType", type);
        n.addProperty("account", account);
        n.addProperty("nickName", str(b, "nickName"));
        n.addProperty("token", str(b, "token"));
        binds.put(type + ":" + account, n);
        return n;
    }

    private static JsonObject unbind(JsonObject user, String type) {
        JsonObject bound = boundOf(user, type);
        if (bound == null) throw new Refused(200301, type + " is not bound");
        binds.remove(type + ":" + str(bound, "account"));
        return bound;
    }

    // The user owning the device account or the bound platform account now belongs to this device too.
    private static JsonObject inherit(String type, JsonObject b, String device) {
        String account = need(b, "account");
        JsonObject user = null;
        if (type.equals("DEVICE")) {
            for (JsonObject u : users.values())
                if (account.equals(str(u, "account")) && "DEVICE".equals(str(u, "openType"))) user = u;
        } else if (binds.containsKey(type + ":" + account)) user = users.get(str(binds.get(type + ":" + account), "userId"));
        if (user == null) throw new Refused(200101, "no " + type.toLowerCase(Locale.ROOT) + " account " + account + " to inherit");
        if (device != null) devices.computeIfAbsent(str(user, "id"), k -> new LinkedHashSet<>()).add(device);
        JsonObject d = new JsonObject();
        d.addProperty("userUid", str(user, "userUid"));
        d.addProperty("account", str(user, "account"));
        return d;
    }

    private static JsonObject verify(JsonObject b, String token) {
        String purchase = str(b, "purchaseToken");
        if (purchase == null || purchase.isEmpty()) throw new Refused(300101, "purchaseToken is required");
        for (JsonObject o : orders.values())
            if (purchase.equals(str(o, "purchaseToken"))) throw new Refused(300102, "purchase already verified");
        JsonObject order = b.deepCopy();
        if (str(order, "orderId") == null) order.addProperty("orderId", "O" + (++seq));
        if (token != null && tokens.containsKey(token)) order.addProperty("userId", tokens.get(token));
        orders.put(str(order, "orderId"), order);
        JsonObject d = new JsonObject();
        d.addProperty("orderId", str(order, "orderId"));
        return d;
    }

    private static String promotionPage(Map<String, String> q) {
        promotions.put(q.get("type") + "/" + q.get("roleId"), 1);
        return "<html><body><h3>" + q.get("type") + "</h3><p>role " + q.get("roleId") + "</p></body></html>";
    }

    private static JsonElement faq(String m, String[] p, Map<String, String> q, JsonObject b) {
        if (p.length == 2 && m.equals("GET")) {
            JsonArray array = new JsonArray();
            for (JsonObject question : questions.values())
                if (q.get("roleId") == null || q.get("roleId").equals(str(question, "roleId"))) array.add(question);
            return wrap(array);
        }
        if (p.length == 2 && m.equals("POST")) {
            JsonObject question = new JsonObject();
            question.addProperty("_id", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
            question.addProperty("content", need(b, "content"));
            question.addProperty("createdTime", now());
            question.addProperty("status", "NEW");
            for (String k : new String[]{"roleId", "roleName", "zoneId", "zoneName"}) question.addProperty(k, str(b, k));
            question.add("messages", new JsonArray());
            questions.put(str(question, "_id"), question);
            return question;
        }
        JsonObject question = p.length >= 3 ? questions.get(p[2]) : null;
        if (question == null) throw new Refused(400404, "no question " + (p.length >= 3 ? p[2] : ""));
        if (p.length == 3 && m.equals("DELETE")) return questions.remove(p[2]);
        boolean reply = p.length == 4 && p[3].equals("reply");
        if (m.equals("POST") && p.length == 4 && (reply || p[3].equals("messages"))) {
            JsonObject msg = new JsonObject();
            msg.addProperty("from", reply ? "service" : "player");
            msg.addProperty("content", need(b, "content"));
            msg.addProperty("createdTime", now());
            question.getAsJsonArray("messages").add(msg);
            if (reply) question.addProperty("status", "REPLYED");
            return question;
        }
        throw new Refused(404, "no endpoint " + m + " " + String.join("/", p));
    }

    /** A binding as answered: {openType, account, nickName}. */
    private static JsonObject shown(JsonObject bound) {
        JsonObject d = bound.deepCopy();
        d.remove("userId");
        d.remove("token");
        return d;
    }

    private static JsonObject wrap(JsonArray array) {
        JsonObject d = new JsonObject();
        d.add("array", array);
        return d;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String need(JsonObject o, String key) {
        String v = str(o, key);
        if (v == null || v.isEmpty()) throw new Refused(100101, key + " is required");
        return v;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    private static String newToken() { return UUID.randomUUID().toString().replace("-", ""); }

    private static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()); }
}
