/*
 * Stand-in for the app's server, written for tests and tries: it is NOT the real server.
 * It answers over HTTPS on 127.0.0.1:443 (and on 127.0.0.2:443, as another network): the REST
 * calls to /pg/cvapi/rest/json?method=...
 * (replies {"status":0,"result":...} or {"status":code,"message":...}, -20 for a bad auth_token),
 * and the web, login, vote, image and download pages the app opens (Web, Content). It answers
 * from an in-memory data set loaded from stubs/seed.json (see StubData).
 *
 * This file: start and test controls, the HTTPS/1.1 transport, sessions, parameter parsing
 * and the routing of REST methods. The JDK's com.sun.net.httpserver rewrites every response
 * header name to "Xxxx-yyyy" case, while the download of API 7.7 needs exact-case names
 * (Content-Length, Cv-Owner, ...), so the transport is a small one over an SSLServerSocket.
 */
package com.quarorel.clearvale.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** Every request is handled while holding this lock, so handlers need no other locking. */
    static final Object LOCK = new Object();
    static StubData data;
    /** Web tokens of API 11.3, one per user guid. They outlive reset(), like the real ones. */
    static final Map<Integer, String> webTokens = new HashMap<>();
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The network's host, and a second one for a link to a network that is not saved. */
    static final String[] HOSTS = {"127.0.0.1", "127.0.0.2"};
    private static List<ServerSocket> serverSockets;
    private static ExecutorService workers;
    /** Open client connections, dropped by stop() as a server that goes down drops them. */
    private static final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    private StubServer() {
    }

    /** Starts the stand-in once; later calls do nothing. */
    public static synchronized void start() {
        if (delegated("start")) {
            return;
        }
        if (serverSockets != null) {
            return;
        }
        if (data == null) {
            reset();
        }
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(
                    System.getProperty("stub.keystore", "target/test-ssl/server.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            List<ServerSocket> sockets = new ArrayList<>();
            for (String host : HOSTS) {
                ServerSocket socket = ssl.getServerSocketFactory().createServerSocket();
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(InetAddress.getByName(host), 443), 50);
                sockets.add(socket);
            }
            serverSockets = sockets;
        } catch (Exception e) {
            throw new IllegalStateException("the stand-in server could not start", e);
        }
        workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        for (ServerSocket socket : serverSockets) {
            workers.execute(() -> accept(socket));
        }
    }

    /** Fresh data from the seed file; sessions are dropped and the server keeps running. */
    public static synchronized void reset() {
        if (delegated("reset")) {
            return;
        }
        StubData fresh = StubData.load(System.getProperty("stub.seed", "stubs/seed.json"));
        synchronized (LOCK) {
            data = fresh;
        }
    }

    /** Sets one of the site's context flags (API 2.1, 2.2) until the next reset(). */
    public static void setSiteFlag(String name, int value) {
        if (delegated("setSiteFlag", name, value)) {
            return;
        }
        synchronized (StubServer.class) {
            if (data == null) {
                reset();
            }
        }
        synchronized (LOCK) {
            data.site.flags.put(name, value);
        }
    }

    /** A test's new upload of a file over itself: these bytes, the next version, filectime now. */
    public static void newFileVersion(int guid, String text) {
        if (delegated("newFileVersion", guid, text)) {
            return;
        }
        synchronized (LOCK) {
            StubData.Item f = data.items.get(guid);
            f.bytes = text.getBytes(StandardCharsets.UTF_8);
            f.version++;
            f.time = StubData.now();
        }
    }

    /** A test's removal of a file from the site, as when its owner deletes it. */
    public static void dropFile(int guid) {
        if (delegated("dropFile", guid)) {
            return;
        }
        synchronized (LOCK) {
            data.items.remove(guid);
        }
    }

    /** A test's n open tasks that Bob assigns to Alice, "Task 1" to "Task n", created now. */
    public static void bobAssignsTasks(int n) {
        if (delegated("bobAssignsTasks", n)) {
            return;
        }
        synchronized (LOCK) {
            for (int i = 1; i <= n; i++) {
                StubData.Item t = new StubData.Item();
                t.guid = data.nextGuid++;
                t.subtype = "task";
                t.title = "Task " + i;
                t.owner = 3;
                t.container = 1;
                t.time = StubData.now();
                t.assignees.put(2, "pending");
                data.items.put(t.guid, t);
            }
        }
    }

    public static synchronized void stop() {
        if (delegated("stop")) {
            return;
        }
        if (serverSockets != null) {
            for (ServerSocket socket : serverSockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
            serverSockets = null;
            workers.shutdownNow();
            for (Socket s : connections) {
                try {
                    s.close();
                } catch (IOException e) {
                    // closing anyway
                }
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in server on https://127.0.0.1/ (seed "
                + System.getProperty("stub.seed", "stubs/seed.json") + ")");
        Thread.currentThread().join();
    }

    /**
     * Robolectric loads test classes again in each of its sandboxes. Every copy of this class
     * hands its controls to the copy of the system class loader, so one server and one data set
     * serve all of them.
     */
    private static boolean delegated(String name, Object... args) {
        Class<?> home;
        try {
            home = Class.forName(StubServer.class.getName(), false, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return false;
        }
        if (home == StubServer.class) {
            return false;
        }
        try {
            Class<?>[] types = new Class<?>[args.length];
            for (int i = 0; i < args.length; i++) {
                types[i] = args[i] instanceof Integer ? int.class : args[i].getClass();
            }
            home.getMethod(name, types).invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    static String randomToken(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** The web token of a user (API 11.3), made on first use. */
    static String webToken(int userGuid) {
        return webTokens.computeIfAbsent(userGuid, g -> randomToken(24));
    }

    // ---------------------------------------------------------------- requests and replies

    /** A failure reply of API 0.2, thrown by handlers. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    static final class Req {
        final String method;
        final String path;
        final Map<String, String> headers;
        final Map<String, String> params = new HashMap<>();
        final byte[] body;
        /** https://<Host header>, the base of every absolute URL in replies. */
        final String site;
        /** The CVSID cookie, or null. */
        final String sid;

        Req(String method, String target, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.headers = headers;
            this.body = body;
            int q = target.indexOf('?');
            path = q < 0 ? target : target.substring(0, q);
            if (q >= 0) {
                parseForm(target.substring(q + 1), StandardCharsets.UTF_8, params);
            }
            String type = header("Content-Type");
            if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                Charset cs = type.toLowerCase().contains("charset=utf-8")
                        ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
                parseForm(new String(body, StandardCharsets.ISO_8859_1), cs, params);
            }
            String host = header("Host");
            site = "https://" + (host == null ? "127.0.0.1" : host);
            String cookieSid = null;
            String cookies = header("Cookie");
            if (cookies != null) {
                for (String c : cookies.split(";")) {
                    c = c.trim();
                    if (c.startsWith("CVSID=")) {
                        cookieSid = c.substring(6);
                    }
                }
            }
            sid = cookieSid;
        }

        String header(String name) {
            return headers.get(name);
        }

        /** A parameter, or null when it is absent, empty or the text "null" (API 0.1). */
        String p(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() || "null".equals(v) ? null : v;
        }

        int pi(String name, int absent) {
            String v = p(name);
            if (v == null) {
                return absent;
            }
            try {
                return Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return absent;
            }
        }

        /** The user of the session cookie, or null. */
        Integer cookieUser(StubData d) {
            return sid == null ? null : d.sids.get(sid);
        }
    }

    /** Splits on '&' only, never on ';', then percent-decodes names and values. */
    static void parseForm(String raw, Charset cs, Map<String, String> into) {
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(name, cs), decode(value, cs));
        }
    }

    /** Decodes %XX and '+'; a '%' without two hex digits stays as it is. */
    static String decode(String s, Charset cs) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                bytes.write(' ');
            } else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                bytes.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else {
                // The request line and form bodies are read as ISO-8859-1: one char per byte.
                bytes.write(c);
            }
        }
        return new String(bytes.toByteArray(), cs);
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }

    static final class Resp {
        final int status;
        final String type;
        final byte[] body;
        final List<String[]> headers = new ArrayList<>();

        Resp(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        Resp header(String name, String value) {
            headers.add(new String[] {name, value});
            return this;
        }
    }

    static Resp ok(JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("status", 0);
        o.add("result", result);
        return json(o);
    }

    static Resp ok(String result) {
        return ok(new JsonPrimitive(result));
    }

    static Resp fail(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", code);
        o.addProperty("message", message);
        return json(o);
    }

    static Resp json(JsonObject o) {
        return new Resp(200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    static Resp text(int status, String type, String body) {
        return new Resp(status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static Resp redirect(String location) {
        return text(302, "text/html; charset=utf-8", "<html><body>Moved</body></html>").header("Location", location);
    }

    // ---------------------------------------------------------------- routing

    static Resp handle(Req r) {
        try {
            synchronized (LOCK) {
                if ("/pg/cvapi/rest/json".equals(r.path)) {
                    return api(data, r);
                }
                return Web.handle(data, r);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            return text(500, "text/plain; charset=utf-8", "stand-in server error: " + e);
        }
    }

    /** The REST endpoint of API 0.1. */
    static Resp api(StubData d, Req r) {
        String method = r.p("method");
        try {
            if ("auth.gettoken".equals(method)) {
                return Streams.login(d, r);
            }
            if ("mobile.get_network_info".equals(method)) {
                return ok(Streams.networkInfo(d, r));
            }
            String token = r.p("auth_token");
            Integer u = token == null ? null : d.tokens.get(token);
            if ("cvauth.set_cookie".equals(method)) {
                return Web.setCookie(d, u);
            }
            if ("mobile.download_file".equals(method)) {
                return Content.download(d, r, u);
            }
            if (u == null) {
                return fail(-20, "auth_token missing, unknown or expired");
            }
            JsonElement result;
            switch (method == null ? "" : method) {
                case "mobile.get_context_info": result = Streams.contextInfo(d, r, u); break;
                case "mobile.get_updates": result = Streams.updates(d, r, u); break;
                case "mobile.get_stream_options": result = Streams.streamOptions(); break;
                case "mobile.get_network_activities": result = Streams.networkActivities(d, r, u); break;
                case "mobile.get_community_activities": result = Streams.communityActivities(d, r, u); break;
                case "mobile.get_personal_activities": result = Streams.personalActivities(d, r, u); break;
                case "mobile.create_microblog": result = Streams.createMicroblog(d, r, u); break;
                case "mobile.get_action_items": result = Streams.actionItems(d, r, u); break;
                case "mobile.get_communities_for_user": result = Content.communitiesForUser(d, r, u); break;
                case "mobile.get_profile_for_community": result = Content.communityProfile(d, r, u); break;
                case "mobile.get_all_communities": result = Content.allCommunities(d, r, u); break;
                case "mobile.get_profile_for_user": result = Content.userProfile(d, r); break;
                case "mobile.get_members_list": result = Content.members(d, r); break;
                case "mobile.get_folders_and_documents": result = Content.foldersAndDocuments(d, r, u); break;
                case "mobile.search_documents": result = Content.searchDocuments(d, r, u); break;
                case "mobile.get_entity_with_comments": result = Content.entityWithComments(d, r, u); break;
                case "mobile.add_comment_for_entity": result = Content.addComment(d, r, u); break;
                case "mobile.create_document": result = Content.createDocument(d, r, u); break;
                case "mobile.poll_post": result = Content.pollPost(d, r, u); break;
                case "mobile.report_saved_files": result = Content.reportSavedFiles(d, r, u); break;
                case "mobile.get_documents_info": result = Content.documentsInfo(d, r, u); break;
                case "mobile.get_task_list_options": result = Tasks.options(); break;
                case "mobile.get_tasks": result = Tasks.list(d, r, u); break;
                default: throw new Fail(-1, "unknown method " + method);
            }
            return ok(result);
        } catch (Fail f) {
            return fail(f.code, f.getMessage());
        }
    }

    // ---------------------------------------------------------------- HTTPS/1.1 transport

    private static void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                // Listed at once, so that stop() closes it; one accepted as the server stops is
                // closed here, and no client waits for an answer that never comes.
                connections.add(s);
                if (socket.isClosed()) {
                    connections.remove(s);
                    s.close();
                    return;
                }
                try {
                    workers.execute(() -> serve(s));
                } catch (RuntimeException e) {
                    connections.remove(s);
                    s.close();
                    return;
                }
            } catch (IOException e) {
                // closed by stop(), or one failed accept
            }
        }
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            while (true) {
                String line = readLine(in);
                if (line == null) {
                    return;
                }
                if (line.isEmpty()) {
                    continue;
                }
                String[] requestLine = line.split(" ");
                if (requestLine.length < 3) {
                    return;
                }
                Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (String h = readLine(in); h == null || !h.isEmpty(); h = readLine(in)) {
                    if (h == null) {
                        return;
                    }
                    int colon = h.indexOf(':');
                    if (colon > 0) {
                        headers.put(h.substring(0, colon).trim(), h.substring(colon + 1).trim());
                    }
                }
                if ("100-continue".equalsIgnoreCase(headers.get("Expect"))) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                byte[] body = readBody(in, headers);
                Resp resp = handle(new Req(requestLine[0], requestLine[1], headers, body));
                boolean close = "close".equalsIgnoreCase(headers.get("Connection"))
                        || "HTTP/1.0".equals(requestLine[2]);
                write(out, resp, close, "HEAD".equals(requestLine[0]));
                if (close) {
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away or the TLS handshake failed
        } finally {
            connections.remove(socket);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        String te = headers.get("Transfer-Encoding");
        if (te != null && te.toLowerCase().contains("chunked")) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            while (true) {
                String size = readLine(in);
                if (size == null) {
                    throw new IOException("truncated chunk");
                }
                int semi = size.indexOf(';');
                int n = Integer.parseInt((semi < 0 ? size : size.substring(0, semi)).trim(), 16);
                if (n == 0) {
                    for (String t = readLine(in); t != null && !t.isEmpty(); t = readLine(in)) {
                        // trailers are ignored
                    }
                    return body.toByteArray();
                }
                body.write(in.readNBytes(n));
                readLine(in);
            }
        }
        String length = headers.get("Content-Length");
        if (length == null) {
            return new byte[0];
        }
        int n = Integer.parseInt(length.trim());
        byte[] body = in.readNBytes(n);
        if (body.length < n) {
            throw new IOException("truncated body");
        }
        return body;
    }

    private static void write(OutputStream out, Resp resp, boolean close, boolean head) throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.1 ").append(resp.status).append(' ').append(reason(resp.status)).append("\r\n");
        if (resp.type != null) {
            sb.append("Content-Type: ").append(resp.type).append("\r\n");
        }
        for (String[] h : resp.headers) {
            sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
        }
        sb.append("Content-Length: ").append(resp.body.length).append("\r\n");
        if (close) {
            sb.append("Connection: close\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!head) {
            out.write(resp.body);
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 302: return "Found";
            case 403: return "Forbidden";
            case 404: return "Not Found";
            default: return "Error";
        }
    }
}
