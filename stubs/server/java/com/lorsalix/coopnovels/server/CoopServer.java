package com.lorsalix.coopnovels.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the app's server, which cannot be had: a small working replacement on the JDK's
 * HTTP server, bound to loopback. It answers the calls the app makes through ApiClient
 * (POST <base><name>, JSON body, caller in the "userid" header, answer
 * {"code":0,"message":"","data":...}), the config GETs (config/noveltypes, config/adconfig,
 * config/appversion and the apk it names), object storage under oss/ (PUT, GET, DELETE), the
 * web-edit page webapp/edit, and the share pages. State is kept in memory (Store); the calls are
 * split by area in UserApi, NovelApi, SectionApi and CommentApi.
 * Start: java -cp <test classes>:<fastjson jar> com.lorsalix.coopnovels.server.CoopServer [port]
 */
public class CoopServer {

    private final HttpServer server;
    private final ExecutorService pool;
    final Store store = new Store();
    /** objects stored through oss/, by object name ("<folder>/<file>") */
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    private int typesVersion = 1;
    private List<String> types = new ArrayList<>(Arrays.asList("玄幻", "都市", "言情", "武侠", "科幻", "悬疑", "历史",
            "校园"));
    private int appVersionCode = 1;
    private String appLog = "";
    private boolean appForce;
    private byte[] apk;
    private boolean adLoad = true;
    private int adFailMax = 3;

    private CoopServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "coop-server");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                serve(ex);
            }
        });
        apk = makeApk(appVersionCode);
    }

    /** Starts a server on 127.0.0.1:port (0 picks a free port). */
    public static CoopServer start(int port) {
        try {
            CoopServer s = new CoopServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        CoopServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8086);
        System.out.println("CoopServer at " + s.baseUrl());
    }

    // ---- test hooks ----

    /** The novel-type list that config/noveltypes gives, with its version; no names keeps the list. */
    public synchronized void setNovelTypes(int version, String... names) {
        typesVersion = version;
        if (names.length > 0) types = new ArrayList<>(Arrays.asList(names));
    }

    /** The app version that config/appversion offers; the server makes and holds its apk. */
    public synchronized void setAppVersion(int versionCode, String log, boolean force) {
        appVersionCode = versionCode;
        appLog = log;
        appForce = force;
        apk = makeApk(versionCode);
    }

    /** A banner that opens a web page, shown after the novel banners. */
    public void addWebBanner(String cover, String title, String url) {
        synchronized (store) {
            store.webBanners.add(new String[]{cover, title, url});
        }
    }

    /** The "halloadx" entry of config/adconfig. */
    public synchronized void setAdConfig(boolean isLoad, int failMaxCount) {
        adLoad = isLoad;
        adFailMax = failMaxCount;
    }

    /** The names of the objects the storage holds ("<folder>/<file>"). */
    public java.util.Set<String> storedObjects() {
        return new java.util.TreeSet<>(objects.keySet());
    }

    // ---- HTTP ----

    /** One call's input: the JSON body and its caller (null when signed out or unknown). */
    static class Call {
        final Store store;
        final JSONObject body;
        final String header;
        final String userId;
        final long now = System.currentTimeMillis();

        Call(Store store, JSONObject body, String header) {
            this.store = store;
            this.body = body;
            this.header = header;
            this.userId = header != null && store.users.containsKey(header) ? header : null;
        }

        String str(String key) {
            Object v = body.get(key);
            return v == null ? null : String.valueOf(v);
        }

        int num(String key, int def) {
            try {
                Integer v = body.getInteger(key);
                return v == null ? def : v;
            } catch (RuntimeException e) {
                return def;
            }
        }

        Store.User me() {
            if (userId == null) throw Store.error(Store.NOT_LOGGED_IN, "请先登录");
            return store.users.get(userId);
        }
    }

    private void serve(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            if (path.startsWith("oss/")) {
                oss(ex, method, path.substring(4));
            } else if (method.equals("GET")) {
                get(ex, path);
            } else if (method.equals("POST") && path.equals("webapp/edit")) {
                saveWebText(ex);
            } else if (method.equals("POST") && isApi(path)) {
                api(ex, path);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", ("no such call: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static boolean isApi(String name) {
        return Arrays.asList(UserApi.NAMES).contains(name) || Arrays.asList(NovelApi.NAMES).contains(name)
                || Arrays.asList(SectionApi.NAMES).contains(name) || Arrays.asList(CommentApi.NAMES).contains(name);
    }

    private void api(HttpExchange ex, String name) throws IOException {
        String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
        JSONObject env = new JSONObject();
        try {
            JSONObject body = text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
            Object data;
            synchronized (store) {
                Call c = new Call(store, body == null ? new JSONObject() : body, ex.getRequestHeaders().getFirst("userid"));
                if (Arrays.asList(UserApi.NAMES).contains(name)) data = UserApi.call(name, c);
                else if (Arrays.asList(NovelApi.NAMES).contains(name)) data = NovelApi.call(name, c);
                else if (Arrays.asList(SectionApi.NAMES).contains(name)) data = SectionApi.call(name, c);
                else data = CommentApi.call(name, c);
            }
            env.put("code", 0);
            env.put("message", "");
            if (data != null) env.put("data", data);
        } catch (Store.ApiError e) {
            env.put("code", e.code);
            env.put("message", e.getMessage());
        } catch (com.alibaba.fastjson.JSONException e) {
            env.put("code", Store.BAD_REQUEST);
            env.put("message", "请求格式错误");
        }
        sendJson(ex, env);
    }

    private void get(HttpExchange ex, String path) throws IOException {
        if (path.equals("config/noveltypes")) {
            JSONObject d = new JSONObject();
            synchronized (this) {
                d.put("version", typesVersion);
                d.put("types", new JSONArray(new ArrayList<Object>(types)));
            }
            sendJson(ex, ok(d));
        } else if (path.equals("config/adconfig")) {
            JSONObject item = new JSONObject();
            synchronized (this) {
                item.put("name", "halloadx");
                item.put("isLoad", adLoad);
                item.put("failMaxCount", adFailMax);
            }
            JSONArray list = new JSONArray();
            list.add(item);
            JSONObject d = new JSONObject();
            d.put("adConfig", list);
            sendJson(ex, ok(d));
        } else if (path.equals("config/appversion")) {
            JSONObject d = new JSONObject();
            synchronized (this) {
                d.put("versionCode", appVersionCode);
                d.put("apkUrl", baseUrl() + apkName(appVersionCode));
                d.put("log", appLog);
                d.put("force", appForce);
            }
            sendJson(ex, ok(d));
        } else if (path.startsWith("apk/")) {
            byte[] bytes;
            synchronized (this) {
                bytes = path.equals(apkName(appVersionCode)) ? apk : null;
            }
            if (bytes == null) send(ex, 404, "text/plain", new byte[0]);
            else send(ex, 200, "application/vnd.android.package-archive", bytes);
        } else if (path.equals("webapp/edit")) {
            String code = query(ex).get("code");
            synchronized (store) {
                if (code == null || !store.webTexts.containsKey(code)) {
                    do {
                        code = String.valueOf(100000 + random.nextInt(900000));
                    } while (store.webTexts.containsKey(code));
                    store.webTexts.put(code, "");
                }
            }
            sendHtml(ex, 200, editPage(code, false));
        } else if (path.startsWith("sharenotesinfo/") || path.startsWith("sharesectioninfo/")) {
            String page = sharePage(path);
            if (page == null) sendHtml(ex, 404, "<html><body>内容不存在</body></html>");
            else sendHtml(ex, 200, page);
        } else {
            send(ex, 404, "text/plain; charset=utf-8", ("no such page: " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static JSONObject ok(Object data) {
        JSONObject env = new JSONObject();
        env.put("code", 0);
        env.put("message", "");
        env.put("data", data);
        return env;
    }

    // ---- object storage: PUT stores, GET reads back, DELETE removes ----

    private void oss(HttpExchange ex, String method, String key) throws IOException {
        if (method.equals("PUT")) {
            byte[] bytes = readAll(ex.getRequestBody());
            objects.put(key, bytes);
            ex.getResponseHeaders().set("ETag", "\"" + md5(bytes) + "\"");
            send(ex, 200, "text/plain", new byte[0]);
        } else if (method.equals("GET")) {
            byte[] bytes = objects.get(key);
            if (bytes == null) send(ex, 404, "text/plain", new byte[0]);
            else send(ex, 200, contentType(key), bytes);
        } else if (method.equals("DELETE")) {
            objects.remove(key);
            ex.sendResponseHeaders(204, -1);
        } else {
            send(ex, 405, "text/plain", new byte[0]);
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".gif")) return "image/gif";
        if (n.endsWith(".webp")) return "image/webp";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }

    // ---- the apk the server holds ----

    private static String apkName(int versionCode) {
        return "apk/coopnovels-" + versionCode + ".apk";
    }

    /** An apk is a zip; this one only records its version. */
    private static byte[] makeApk(int versionCode) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            // Unlike a real apk, this zip holds no AndroidManifest.xml and no compiled code, only
            // assets/version.txt with the version number, so Android's package installer cannot
            // install it.
            zip.putNextEntry(new ZipEntry("assets/version.txt"));
            zip.write(String.valueOf(versionCode).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- PC web edit: the page shows a login code; the text typed there is read by webapp/getcontent ----

    private void saveWebText(HttpExchange ex) throws IOException {
        Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
        String code = form.get("code");
        synchronized (store) {
            if (code == null || !store.webTexts.containsKey(code)) {
                sendHtml(ex, 400, "<html><body>登录码无效，请刷新页面</body></html>");
                return;
            }
            store.webTexts.put(code, form.containsKey("content") ? form.get("content") : "");
        }
        sendHtml(ex, 200, editPage(code, true));
    }

    private String editPage(String code, boolean saved) {
        String text;
        synchronized (store) {
            text = store.webTexts.get(code);
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>网页端编辑</title></head><body>"
                + "<h3>网页端编辑</h3>"
                + "<p>登录码：<b id=\"logincode\">" + code + "</b>（在手机上扫描或输入此码）</p>"
                + (saved ? "<p id=\"saved\">已保存，请在手机上获取内容</p>" : "")
                + "<form method=\"post\" action=\"edit\">"
                + "<input type=\"hidden\" name=\"code\" value=\"" + code + "\">"
                + "<textarea name=\"content\" rows=\"20\" cols=\"80\">" + escape(text == null ? "" : text) + "</textarea><br>"
                + "<input type=\"submit\" value=\"保存\"></form></body></html>";
    }

    // ---- share pages ----

    private String sharePage(String path) {
        String id = path.substring(path.indexOf('/') + 1);
        synchronized (store) {
            if (path.startsWith("sharenotesinfo/")) {
                Store.Article a = store.articles.get(id);
                if (a == null || a.state == 4) return null;
                Store.User u = store.users.get(a.authorId);
                return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(a.title) + "</title></head><body>"
                        + "<h2>" + escape(a.title) + "</h2><p>" + escape(u == null ? "" : u.nickname) + "</p>"
                        + "<pre>" + escape(a.foreword) + "</pre></body></html>";
            }
            Store.Section x = store.sections.get(id);
            Store.Article a = x == null ? null : store.articles.get(x.articleId);
            if (a == null) return null;
            Store.User u = store.users.get(x.authorId);
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(a.title) + "</title></head><body>"
                    + "<h2>" + escape(a.title) + " [第" + (x.index + 1) + "段]</h2><p>" + escape(u == null ? "" : u.nickname) + "</p>"
                    + "<pre>" + escape(x.content) + "</pre></body></html>";
        }
    }

    // ---- helpers ----

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    private static void sendJson(HttpExchange ex, JSONObject env) throws IOException {
        send(ex, 200, "application/json; charset=utf-8",
                JSON.toJSONString(env, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
    }

    private static void sendHtml(HttpExchange ex, int status, String html) throws IOException {
        send(ex, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        return parseForm(q == null ? "" : q);
    }

    private static Map<String, String> parseForm(String s) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
