/*
 * Stand-in for the servers the SDK talks to: the config server, the passport (sign-in) service
 * and the BI / RUM log servers. Used by the tests and the example; it listens on 127.0.0.1 only
 * and keeps all of its state in memory. It checks every request the way the real services are
 * expected to, and builds every answer from the request and its own state.
 */
package com.obterex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StubServer {

    /** One passport account. */
    private static final class Account {
        final String fpid;
        final String createdTs;
        String sessionKey;

        Account(String fpid, String createdTs) {
            this.fpid = fpid;
            this.createdTs = createdTs;
        }
    }

    /** Answer with an error code from the passport service. */
    private static final class PassportError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        PassportError(int code) {
            super("passport error " + code);
            this.code = code;
        }
    }

    private final String gameId;
    private final String gameKey;
    private final HttpServer server;
    private final ExecutorService pool;
    private JSONObject config;

    private final List<String> paths = new ArrayList<String>();
    private final List<String> biLines = new ArrayList<String>();
    private final List<String> rumLines = new ArrayList<String>();

    private final Map<String, Account> accounts = new HashMap<String, Account>();   // fpid -> account
    private final Map<String, String> guids = new HashMap<String, String>();        // guid -> fpid
    private final Map<String, String> emails = new HashMap<String, String>();       // email -> fpid
    private final Map<String, String> passwords = new HashMap<String, String>();    // email -> password
    private final Map<String, String> socials = new HashMap<String, String>();      // type + "\n" + id -> fpid
    private long nextFpid = 100001;

    private StubServer(String gameId, String gameKey) throws IOException {
        this.gameId = gameId;
        this.gameKey = gameKey;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public static StubServer start(String gameId, String gameKey) throws IOException {
        StubServer stub = new StubServer(gameId, gameKey);
        stub.config = stub.loadConfig();
        stub.server.start();
        return stub;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Map<String, String> sdkSettings() {
        Map<String, String> settings = new HashMap<String, String>();
        settings.put("config_endpoint", baseUrl() + "/config");
        settings.put("passport_client_endpoint", baseUrl() + "/passport");
        settings.put("passport_server_endpoint", baseUrl() + "/passport/server");
        settings.put("environment", "sandbox");
        return settings;
    }

    public synchronized JSONObject config() {
        return config;
    }

    public synchronized String encryptedConfig() {
        return encrypt(config.toString(), gameKey);
    }

    public synchronized List<String> received(String log) {
        if ("bi".equals(log)) return new ArrayList<String>(biLines);
        if ("rum".equals(log)) return new ArrayList<String>(rumLines);
        throw new IllegalArgumentException("unknown log: " + log);
    }

    public synchronized List<String> paths() {
        return new ArrayList<String>(paths);
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    private JSONObject loadConfig() throws IOException {
        String dir = System.getProperty("stubs.dir", "stubs");
        File file = new File(dir, "config.json");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text.replace("{base}", baseUrl()));
        } catch (JSONException e) {
            throw new IOException("bad " + file + ": " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- dispatch

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (this) {
                paths.add(path);
                if (!"POST".equals(exchange.getRequestMethod())) {
                    send(exchange, 404, "text/plain", "not found");
                } else if (path.equals("/config") || path.equals("/backup/config")) {
                    handleConfig(exchange, utf8(body));
                } else if (path.equals("/passport") || path.equals("/passport/server")) {
                    handlePassport(exchange, utf8(body));
                } else if (path.equals("/log/bi") || path.equals("/backup/log/bi")) {
                    handleLog(exchange, utf8(body), biLines, config.optJSONObject("bi"), "bi");
                } else if (path.equals("/log/rum") || path.equals("/backup/log/rum")) {
                    handleLog(exchange, utf8(body), rumLines, config.optJSONObject("rum"), "rum");
                } else {
                    send(exchange, 404, "text/plain", "not found");
                }
            }
        } catch (Exception e) {
            try {
                send(exchange, 500, "text/plain", "stub error: " + e);
            } catch (IOException ignored) {
                // the answer had already started; nothing more to say
            }
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------- config server

    private void handleConfig(HttpExchange exchange, String body) throws Exception {
        List<String[]> pairs = parseForm(body);
        TreeMap<String, String> sorted = new TreeMap<String, String>();
        for (String[] p : pairs) sorted.put(p[0], p[1]);
        StringBuilder sb = new StringBuilder();
        for (String value : sorted.values()) sb.append(value).append('#');
        sb.append(gameKey);
        String expected = md5(sb.toString());

        if (!authorized(exchange, expected) || !gameId.equals(sorted.get("game_id"))) {
            sendJson(exchange, new JSONObject().put("status", 0).put("error", "invalid signature"));
            return;
        }
        String version = sorted.get("version");
        Object configSet = ("3.0".equals(version) || "4.0".equals(version))
                ? encrypt(config.toString(), gameKey) : config;
        sendJson(exchange, new JSONObject()
                .put("status", 1)
                .put("ts", System.currentTimeMillis())
                .put("config_set", configSet));
    }

    // ---------------------------------------------------------------- passport

    private void handlePassport(HttpExchange exchange, String body) throws Exception {
        List<String[]> pairs = parseForm(body);
        StringBuilder joined = new StringBuilder();
        Map<String, String> params = new HashMap<String, String>();
        for (String[] p : pairs) {
            if (joined.length() > 0) joined.append('&');
            joined.append(p[0]).append('=').append(p[1]);
            params.put(p[0], p[1]);
        }
        if (!authorized(exchange, hmac(joined.toString(), gameKey))) {
            sendJson(exchange, new JSONObject().put("status", 0).put("error", 2000));
            return;
        }
        try {
            JSONObject data = passport(params);
            sendJson(exchange, new JSONObject().put("status", 1).put("data", data));
        } catch (PassportError e) {
            sendJson(exchange, new JSONObject().put("status", 0).put("error", e.code));
        }
    }

    private JSONObject passport(Map<String, String> p) throws Exception {
        String method = p.get("method");
        if ("express_signin".equals(method)) {
            String guid = required(p, "guid");
            Account a = accountFor(guids, guid);
            return issue(a, "express");
        }
        if ("register".equals(method)) {
            String email = required(p, "email");
            String password = required(p, "password");
            if (emails.containsKey(email)) throw new PassportError(2002);
            Account a = newAccount();
            emails.put(email, a.fpid);
            passwords.put(email, password);
            return issue(a, "email");
        }
        if ("signin".equals(method)) {
            String email = required(p, "email");
            String password = required(p, "password");
            String fpid = emails.get(email);
            if (fpid == null) throw new PassportError(2003);
            if (!password.equals(passwords.get(email))) throw new PassportError(2004);
            return issue(accounts.get(fpid), "email");
        }
        if ("social_signin".equals(method)) {
            String type = required(p, "social_type");
            String id = required(p, "social_id");
            return issue(accountFor(socials, type + "\n" + id), type);
        }
        if ("bind".equals(method)) {
            String fpid = required(p, "fpid");
            String sessionKey = required(p, "session_key");
            String bindType = required(p, "bind_type");
            Account a = accounts.get(fpid);
            if (a == null || !sessionKey.equals(a.sessionKey)) throw new PassportError(2005);
            if ("email".equals(bindType)) {
                String email = required(p, "email");
                String password = required(p, "password");
                if (emails.containsKey(email)) throw new PassportError(2006);
                emails.put(email, fpid);
                passwords.put(email, password);
            } else {
                String key = bindType + "\n" + required(p, "social_id");
                if (socials.containsKey(key)) throw new PassportError(2006);
                socials.put(key, fpid);
            }
            return issue(a, bindType);
        }
        throw new PassportError(2001);
    }

    private static String required(Map<String, String> p, String name) throws PassportError {
        String value = p.get(name);
        if (value == null || value.isEmpty()) throw new PassportError(2001);
        return value;
    }

    /** The account linked to this key in the given index, created and linked if there is none. */
    private Account accountFor(Map<String, String> index, String key) {
        String fpid = index.get(key);
        if (fpid != null) return accounts.get(fpid);
        Account a = newAccount();
        index.put(key, a.fpid);
        return a;
    }

    private Account newAccount() {
        Account a = new Account(String.valueOf(nextFpid++), String.valueOf(System.currentTimeMillis()));
        accounts.put(a.fpid, a);
        return a;
    }

    private static JSONObject issue(Account a, String accountType) throws JSONException {
        a.sessionKey = UUID.randomUUID().toString().replace("-", "");
        return new JSONObject()
                .put("fpid", a.fpid)
                .put("session_key", a.sessionKey)
                .put("created_ts", a.createdTs)
                .put("account_type", accountType);
    }

    // ---------------------------------------------------------------- BI / RUM log servers

    private void handleLog(HttpExchange exchange, String body, List<String> sink,
                           JSONObject module, String kind) throws Exception {
        Map<String, String> q = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String[] p : parseForm(rawQuery)) q.put(p[0], p[1]);
        }
        String tag = q.get("tag");
        String timestamp = q.get("timestamp");
        String num = q.get("num");
        String signature = q.get("signature");
        if (tag == null || timestamp == null || num == null || signature == null) {
            send(exchange, 400, "text/plain", "missing query parameter");
            return;
        }
        String appKey = module == null ? null : module.optString(kind + "_app_key", null);
        String appTag = module == null ? null : module.optString(kind + "_app_tag", null);
        if (appKey == null || appTag == null) {
            send(exchange, 400, "text/plain", "no " + kind + " app key/tag in the config");
            return;
        }
        boolean tagOk = "bi".equals(kind) ? tag.startsWith(appTag) : tag.equals(appTag);
        if (!tagOk) {
            send(exchange, 400, "text/plain", "bad tag");
            return;
        }
        if (!signature.equals(md5(tag + ":" + timestamp + ":" + appKey))) {
            send(exchange, 400, "text/plain", "bad signature");
            return;
        }
        List<String> lines = new ArrayList<String>();
        for (String line : body.split("\n")) {
            if (!line.isEmpty()) lines.add(line);
        }
        if (!num.equals(String.valueOf(lines.size()))) {
            send(exchange, 400, "text/plain", "num is " + num + " but body has " + lines.size() + " lines");
            return;
        }
        sink.addAll(lines);
        send(exchange, 200, "text/plain", "ok");
    }

    // ---------------------------------------------------------------- helpers

    /** True if the Authorization header is "FP <this game id>:<expected>". */
    private boolean authorized(HttpExchange exchange, String expected) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.equals("FP " + gameId + ":" + expected);
    }

    /** Splits "a=1&b=2" into decoded (key, value) pairs, in order. */
    private static List<String[]> parseForm(String text) throws IOException {
        List<String[]> pairs = new ArrayList<String[]>();
        if (text == null || text.isEmpty()) return pairs;
        for (String part : text.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            String k = eq < 0 ? part : part.substring(0, eq);
            String v = eq < 0 ? "" : part.substring(eq + 1);
            pairs.add(new String[] {URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8")});
        }
        return pairs;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String utf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void sendJson(HttpExchange exchange, JSONObject json) throws IOException {
        send(exchange, 200, "application/json; charset=UTF-8", json.toString());
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String hmac(String data, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** AES/CBC/PKCS5Padding, key = MD5(key), Base64(random IV + ciphertext). */
    private static String encrypt(String plain, String key) {
        try {
            byte[] keyBytes = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(sealed, 0, out, iv.length, sealed.length);
            return java.util.Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
