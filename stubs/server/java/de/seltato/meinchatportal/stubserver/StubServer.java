/**
 * Stub server: an in-memory stand-in for the chat portal's backend, for tests and local runs of the
 * app. It answers every method the app posts to {@code <endpoint>/<method>} (with or without the
 * trailing '?', also on a doubled '/') in the envelope the app parses ({@code json/MainResponse}),
 * checks {@code _key} and {@code _integrity} the way {@code helper/RequestHelper} computes them,
 * decrypts the AES password fields the way {@code helper/CryptHelper} encrypts them, and does the
 * work in memory ({@link Portal}). The TAN "SMS" and the "mails" go to its log ({@link #lastTan},
 * {@link #mailLog()}); it serves uploaded pictures and a plain placeholder picture under /pictures/
 * and the e-mail verification links under /verify/.
 *
 * <p>Start (port as argument or -Dstubserver.port, default 8080), after the Maven build:
 * <pre>java -cp target/classes:$HOME/.m2/repository/com/google/code/gson/gson/2.10.1/gson-2.10.1.jar de.seltato.meinchatportal.stubserver.StubServer 8080</pre>
 * Tests start it in-process: {@code new StubServer().start(0)} returns the bound port.
 */
package de.seltato.meinchatportal.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StubServer {
    static final String API_KEY = "YOUR_API_KEY";
    static final String INTEGRITY_SALT = "YOUR_INTEGRITY_SALT";
    static final String UPLOAD_SALT = "YOUR_MD5_SALT";
    static final String AES_KEY = "<EXTERN_AES_KEY>";
    static final String AES_IV = "fedcba9876543210";
    /** Parameters the app may put into the hash as "null" while Retrofit leaves them out of the body. */
    static final List<String> MAYBE_NULL = Arrays.asList("user_id", "viewer_id", "birthdate", "sex", "password",
            "old_password", "new_password", "token", "receiver_id", "chat_page_number", "msisdn", "email");

    private final Portal portal = new Portal();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<String> requestLog = Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;
    private ExecutorService pool;
    /** Print requests, SMS and mails to stdout (set by main). */
    public boolean verbose;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", 8080);
        StubServer server = new StubServer();
        server.verbose = true;
        port = server.start(port);
        System.out.println("Stub server of the chat portal: " + server.getEndpoint());
    }

    /** Starts listening on 127.0.0.1:port (0 = any free port) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.start();
        synchronized (portal) {
            portal.baseUrl = "http://127.0.0.1:" + getPort();
        }
        return getPort();
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            pool.shutdownNow();
            http = null;
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The API endpoint the app must use: http://127.0.0.1:port/api/query/json/ */
    public String getEndpoint() {
        return "http://127.0.0.1:" + getPort() + "/api/query/json/";
    }

    // ---------------------------------------------------------------- Java API for tests

    /** A ready account: e-mail verified, no confirmed phone number (dummy), sex m, born 1990-01-01. */
    public long createUser(String nickname, String password) {
        return createUser(nickname, password, "m", "1990-01-01");
    }

    public long createUser(String nickname, String password, String sex, String birthdate) {
        synchronized (portal) {
            Portal.User u = portal.newUser(nickname, password, sex, birthdate, nickname.toLowerCase() + "@example.org");
            u.emailVerified = true;
            return u.id;
        }
    }

    /** The live user object (fields are public: read them for assertions, or set them up). */
    public Portal.User user(long id) {
        synchronized (portal) {
            return portal.users.get(id);
        }
    }

    public Portal.User userByNickname(String nickname) {
        synchronized (portal) {
            return portal.byNickname(nickname);
        }
    }

    /** The TAN last "sent" to a number (any notation the app accepts), or null. */
    public String lastTan(String msisdn) {
        String wf = Portal.wellFormedMsisdn(msisdn);
        synchronized (portal) {
            for (int i = portal.smsLog.size() - 1; i >= 0; i--) {
                if (portal.smsLog.get(i).to.equals(wf)) return portal.smsLog.get(i).tan;
            }
        }
        return null;
    }

    public List<Portal.Mail> mailLog() {
        synchronized (portal) {
            return new ArrayList<>(portal.mailLog);
        }
    }

    /** One line per API request: method, parameters, outcome. */
    public List<String> requestLog() {
        synchronized (requestLog) {
            return new ArrayList<>(requestLog);
        }
    }

    /** The Android version the server announces (default 2.3.1, the app's own). */
    public void setVersion(String version) {
        synchronized (portal) {
            portal.version = version;
        }
    }

    /** Queues a server dialog (modal_message, second button "cancel") for a user; it comes with the user's next successful reply. */
    public void sendNotice(long userId, String caption, String text, String buttonText, String buttonAction) {
        synchronized (portal) {
            portal.notices.computeIfAbsent(userId, k -> new ArrayList<>())
                    .addAll(new Portal.Reply().action(caption, text, buttonText, buttonAction).actions);
        }
    }

    /** Adds a public chat room (942 and 944 exist from the start). */
    public void addChatPage(int number, String name, String grade) {
        synchronized (portal) {
            portal.addChatPage(number, name, grade);
        }
    }

    /** Writes a line into a chat room as that user (free of charge); returns the line id. */
    public long addChatMessage(int page, long userId, String text) {
        synchronized (portal) {
            return portal.chatLine(page, portal.users.get(userId), Portal.html(text), 0).id;
        }
    }

    /** Writes a private message from one user to another (free of charge, thread opened as needed); returns the thread id. */
    public long addPrivateMessage(long senderId, long receiverId, String text) {
        synchronized (portal) {
            Portal.PmThread t = portal.threads.values().stream()
                    .filter(x -> (x.a == senderId && x.b == receiverId) || (x.a == receiverId && x.b == senderId))
                    .findFirst().orElse(null);
            if (t == null) {
                t = new Portal.PmThread(portal.next(), senderId, receiverId);
                portal.threads.put(t.id, t);
            }
            t.closedA = t.closedB = false;
            portal.pms.add(new Portal.Pm(portal.next(), t.id, senderId, text));
            return t.id;
        }
    }

    /** Gives a user one present of the list (by name) from another user, free of charge; returns its id. */
    public long addUserPresent(long senderId, long receiverId, String presentName) {
        synchronized (portal) {
            Portal.Present pr = portal.presents.values().stream().filter(x -> x.name.equals(presentName)).findFirst().get();
            Portal.UserPresent up = new Portal.UserPresent(portal.next(), receiverId, senderId, pr, pr.coins);
            portal.userPresents.add(up);
            return up.id;
        }
    }

    /** Puts a news item into a user's feed as the portal does (type e.g. new_wink_message, new_present; thread id for a private chat, or null); returns its id. */
    public long addNews(long userId, long initiatorId, String type, String text, Long threadId) {
        synchronized (portal) {
            portal.addNews(portal.users.get(userId), portal.users.get(initiatorId), type, text, threadId);
            return portal.news.get(portal.news.size() - 1).id;
        }
    }

    /** Adds a gallery picture to a user as an upload does; returns its URL. */
    public String addGalleryPicture(long userId, byte[] data) {
        synchronized (portal) {
            Portal.Picture pic = new Portal.Picture(portal.next(), portal.store(data));
            portal.users.get(userId).gallery.add(pic);
            return pic.url;
        }
    }

    /** The presents a user received. */
    public List<Portal.UserPresent> receivedPresents(long userId) {
        synchronized (portal) {
            return portal.userPresents.stream().filter(x -> x.receiverId == userId).collect(Collectors.toList());
        }
    }

    /** The private threads of a user (closed ones too). */
    public List<Portal.PmThread> threads(long userId) {
        synchronized (portal) {
            return portal.threads.values().stream().filter(t -> t.a == userId || t.b == userId).collect(Collectors.toList());
        }
    }

    public List<Portal.ChatLine> chatLines(int page) {
        synchronized (portal) {
            return new ArrayList<>(portal.chatPages.get(page).lines);
        }
    }

    public List<Portal.News> news(long userId) {
        synchronized (portal) {
            return portal.news.stream().filter(n -> n.userId == userId).collect(Collectors.toList());
        }
    }

    public List<Portal.Pm> privateMessages(long userId) {
        synchronized (portal) {
            return portal.pms.stream().filter(m -> {
                Portal.PmThread t = portal.threads.get(m.threadId);
                return t.a == userId || t.b == userId;
            }).collect(Collectors.toList());
        }
    }

    public List<Portal.Transaction> transactions(long userId) {
        synchronized (portal) {
            return portal.transactions.stream().filter(t -> t.userId == userId).collect(Collectors.toList());
        }
    }

    /** Books coins to (negative: from) a user's account, with a transaction line as a purchase or payment does. */
    public void addTransaction(long userId, int coins, String text) {
        synchronized (portal) {
            portal.credit(portal.users.get(userId), coins, text);
        }
    }

    /** Sets an action's price: its cost and its status for Basic, FlatS, FlatM, FlatL (-1 not allowed, 1 paid, 2 free from the free balance in Basic, 3 free). */
    public void setPrice(String action, int cost, int basic, int s, int m, int l) {
        synchronized (portal) {
            Portal.Price old = portal.prices.get(action);
            portal.prices.put(action, new Portal.Price(old == null ? action : old.label, cost, basic, s, m, l));
        }
    }

    /**
     * Makes a coin package (by its product id, e.g. coins_50) a special offer of the given coins, with the purchase
     * screen's header caption and text; 0 coins make it a regular one again.
     */
    public void setSpecial(String productId, int coins, String caption, String text) {
        synchronized (portal) {
            for (Portal.Package pk : portal.packages.values()) {
                if (pk.productId.equals(productId)) {
                    pk.specialCoins = coins;
                    pk.specialCaption = caption;
                    pk.specialText = text;
                }
            }
        }
    }

    /** The bytes of an uploaded picture by its URL, or null. */
    public byte[] picture(String url) {
        synchronized (portal) {
            return url == null ? null : portal.files.get(url.substring(url.lastIndexOf('/') + 1));
        }
    }

    // ---------------------------------------------------------------- crypto

    static String md5(String s, Charset cs) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(cs))) {
                sb.append(Character.forDigit((b & 0xf0) >> 4, 16)).append(Character.forDigit(b & 0x0f, 16));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plain text of a password field, or null when it is missing or cannot be decrypted. */
    static String decryptPassword(String base64) {
        if (base64 == null || base64.isEmpty()) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AES_KEY.getBytes(StandardCharsets.US_ASCII), "AES"),
                    new IvParameterSpec(AES_IV.getBytes(StandardCharsets.US_ASCII)));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /** RequestHelper's hash: salt, then ";" + each value in key order (";" alone when there are none). */
    static String integrity(Map<String, String> params, Charset cs) {
        StringBuilder sb = new StringBuilder(INTEGRITY_SALT);
        if (params.isEmpty()) sb.append(";");
        for (String v : new TreeMap<>(params).values()) {
            sb.append(";").append(v);
        }
        return md5(sb.toString(), cs);
    }

    static boolean integrityOk(Map<String, String> params, String given) {
        if (given == null) return false;
        Map<String, String> values = new TreeMap<>(params);
        values.remove("_key");
        values.remove("_integrity");
        List<String> absent = MAYBE_NULL.stream().filter(k -> !values.containsKey(k)).collect(Collectors.toList());
        for (int mask = 0; mask < (1 << absent.size()); mask++) {
            Map<String, String> candidate = new TreeMap<>(values);
            for (int i = 0; i < absent.size(); i++) {
                if ((mask & (1 << i)) != 0) candidate.put(absent.get(i), "null");
            }
            if (given.equals(integrity(candidate, StandardCharsets.UTF_8)) || given.equals(integrity(candidate, Charset.defaultCharset()))) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/pictures/")) {
                byte[] data;
                synchronized (portal) {
                    data = portal.files.get(path.substring("/pictures/".length()));
                }
                if (data == null) {
                    send(ex, 404, "text/plain; charset=utf-8", "Nicht gefunden".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "image/jpeg", data);
                }
                return;
            }
            if (path.startsWith("/verify/")) {
                String text;
                synchronized (portal) {
                    text = portal.verify(path.substring("/verify/".length()));
                }
                send(ex, 200, "text/html; charset=utf-8", ("<html><body><p>" + Portal.html(text) + "</p></body></html>")
                        .getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] segments = Arrays.stream(path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);
            String method = segments.length == 0 ? "" : segments[segments.length - 1].replaceAll("\\?+$", "");
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            boolean multipart = type != null && type.toLowerCase().startsWith("multipart/");
            if (multipart) {
                parseMultipart(type, body, params, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            send(ex, 200, "application/json; charset=utf-8", api(method, params, files, multipart).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(envelope(false, 9999, "Interner Fehler", new Portal.Reply()))
                    .getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    static void parseForm(String raw, Map<String, String> params) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    static void parseMultipart(String type, byte[] body, Map<String, String> params, Map<String, byte[]> files) {
        String boundary = null;
        for (String part : type.split(";")) {
            part = part.trim();
            if (part.startsWith("boundary=")) boundary = part.substring(9).replace("\"", "");
        }
        if (boundary == null) return;
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, start);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2 >= headersEnd + 4 ? next - 2 : next;
            byte[] data = Arrays.copyOfRange(body, headersEnd + 4, dataEnd);
            String name = headerParam(headers, "name");
            if (name != null) {
                if (headerParam(headers, "filename") != null) {
                    files.put(name, data);
                } else {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- dispatch

    String api(String method, Map<String, String> params, Map<String, byte[]> files, boolean multipart) {
        Map<String, Object> reply;
        synchronized (portal) {
            int sms = portal.smsLog.size(), mails = portal.mailLog.size();
            Portal.Method m = portal.methods.get(method);
            String problem = null;
            if (m == null) {
                problem = "Unbekannte Methode";
                reply = envelope(false, 9404, "Unbekannte Methode: " + method, new Portal.Reply());
            } else if (!API_KEY.equals(params.get("_key"))) {
                problem = "falscher _key";
                reply = envelope(false, 9000, "Ungültige Anfrage (_key).", new Portal.Reply());
            } else if (multipart ? !md5(UPLOAD_SALT + ";" + params.get("user_id"), StandardCharsets.UTF_8).equals(params.get("_integrity"))
                    : !integrityOk(params, params.get("_integrity"))) {
                problem = "falsches _integrity";
                reply = envelope(false, 9001, "Ungültige Anfrage (_integrity).", new Portal.Reply());
            } else {
                try {
                    reply = envelope(true, 0, "OK", portal.withNotices(params, m.run(params, files)));
                } catch (Portal.Fail f) {
                    problem = f.getMessage();
                    reply = envelope(false, f.code, f.getMessage(), f.reply);
                }
            }
            log(method + " " + params + " -> " + (problem == null ? "ok" : "FEHLER " + reply.get("code") + " " + problem));
            if (verbose) {
                portal.smsLog.subList(sms, portal.smsLog.size()).forEach(s -> System.out.println("SMS an " + s.to + ": " + s.text));
                portal.mailLog.subList(mails, portal.mailLog.size()).forEach(x -> System.out.println("Mail an " + x.to + ": " + x.subject + "\n" + x.text));
            }
        }
        return gson.toJson(reply);
    }

    private void log(String line) {
        requestLog.add(line);
        if (verbose) System.out.println(line);
    }

    static Map<String, Object> envelope(boolean success, int code, String message, Portal.Reply r) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("result", r.result);
        if (r.actions != null) result.put("actions", r.actions);
        if (r.cities != null) result.put("cities", r.cities);
        Map<String, Object> env = new LinkedHashMap<>();
        env.put("success", success);
        env.put("code", code);
        env.put("message", message);
        env.put("result", result);
        return env;
    }
}
