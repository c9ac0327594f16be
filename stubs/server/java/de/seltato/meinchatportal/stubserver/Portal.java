/**
 * The in-memory portal behind {@link StubServer}: users, chat pages, private threads, news, presents,
 * coins and flatrates, and the work of every API method. Each reply is computed from the data the
 * requests built up. All methods are called with the portal's lock held (see StubServer).
 */
package de.seltato.meinchatportal.stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

public class Portal {

    // ---------------------------------------------------------------- reference data

    static final List<String> FIGURES = Arrays.asList("sportlich", "schlank", "normal", "mollig", "dick", "andere", "indifferent");
    static final List<String> HAIR_COLORS = Arrays.asList("blond", "schwarz", "rot", "grau", "bruenett", "andere");
    static final List<String> HAIR_LENGTHS = Arrays.asList("schulterlang", "mittellang", "kurz", "glatze", "andere");
    static final List<String> EYE_COLORS = Arrays.asList("blau", "braun", "gruen", "gruen_braun", "blau_grau");
    static final List<String> INTENTIONS = Arrays.asList("dating", "gay", "chat");
    static final List<String> RADII = Arrays.asList("5", "10", "25", "50", "100", "250", "500", "indifferent");
    static final List<String> PUSH_KEYS = Arrays.asList("new_private_message", "new_wink_message", "new_visitor",
            "new_favorite_picture", "content_rejected", "user_message", "new_present");
    static final List<String> FLATS = Arrays.asList("Basic", "FlatS", "FlatM", "FlatL");
    /** The pseudo present that stands for a free amount of coins. */
    static final long COIN_PRESENT_ID = 16;
    static final int START_COINS = 10;
    static final int START_FREE_COINS = 20;
    static final int PAGE_SIZE = 20;
    static final int MAX_GALLERY = 10;
    static final long ONLINE_MILLIS = 5 * 60 * 1000L;
    /** The plain picture served under /pictures/ for what has none of its own. */
    static final String PLACEHOLDER = "placeholder.jpg";

    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    // ---------------------------------------------------------------- model

    public static class User {
        public final long id;
        public String nickname, email, password, sex = "u", birthdate, msisdn;
        public boolean emailVerified, blocked, deleted, allowOneToOne = true, allowNewsletter, lbsActivated;
        public String zipcode = "-1", city, weight = "-1", height = "-1", figure = "-1", hairColor = "-1", hairLength = "-1", eyeColor = "-1";
        public String searchSex = "b", searchZipcode = "-1", searchCity, radius = "-1";
        public int ageMin = -1, ageMax = -1, heightMin = -1, heightMax = -1, weightMin = -1, weightMax = -1;
        public List<String> searchFigure = new ArrayList<>(), searchHairColor = new ArrayList<>(),
                searchHairLength = new ArrayList<>(), searchEyeColor = new ArrayList<>(), intention = new ArrayList<>();
        public String picture, aboutText;
        public final List<Picture> gallery = new ArrayList<>();
        public final Map<String, Integer> push = new LinkedHashMap<>();
        public int balance = START_COINS, balanceFree = START_FREE_COINS;
        public String flat = "Basic";
        public Long flatPackageId;
        public String flatProvider;
        public LocalDateTime flatStart, flatEnd, flatCancelled;
        public final Set<Long> favorites = new LinkedHashSet<>(), blocks = new LinkedHashSet<>();
        /** visitor id → time of the last visit */
        public final Map<Long, LocalDateTime> visitors = new LinkedHashMap<>();
        public final Set<String> pushTokens = new LinkedHashSet<>();
        public String lat, lon;
        /** The password the last login (or change in the app) used; another one means it was changed elsewhere. */
        public String loginPassword;
        public long lastSeen;
        public final LocalDateTime createdAt = LocalDateTime.now();

        User(long id) {
            this.id = id;
            for (String k : PUSH_KEYS) {
                push.put(k, 1);
            }
        }

        public boolean isDummyMsisdn() {
            return msisdn == null;
        }

        public Integer age() {
            try {
                return birthdate == null ? null : Period.between(LocalDate.parse(birthdate), LocalDate.now()).getYears();
            } catch (RuntimeException e) {
                return null;
            }
        }

        public boolean isOnline() {
            return System.currentTimeMillis() - lastSeen < ONLINE_MILLIS;
        }
    }

    public static class Picture {
        public final long id;
        public final String url;

        Picture(long id, String url) {
            this.id = id;
            this.url = url;
        }
    }

    public static class ChatPage {
        public final int number;
        public final String name, grade;
        public final List<ChatLine> lines = new ArrayList<>();

        ChatPage(int number, String name, String grade) {
            this.number = number;
            this.name = name;
            this.grade = grade;
        }
    }

    public static class ChatLine {
        public final long id, userId;
        public final int page, colorNickname, colorText;
        public final String nickname, text;
        public final long time = System.currentTimeMillis();

        ChatLine(long id, int page, long userId, String nickname, String text, int colorNickname, int colorText) {
            this.id = id;
            this.page = page;
            this.userId = userId;
            this.nickname = nickname;
            this.text = text;
            this.colorNickname = colorNickname;
            this.colorText = colorText;
        }
    }

    public static class PmThread {
        public final long id, a, b;
        public boolean closedA, closedB;
        public long readA, readB;

        PmThread(long id, long a, long b) {
            this.id = id;
            this.a = a;
            this.b = b;
        }

        long partner(long me) {
            return me == a ? b : a;
        }

        boolean closedBy(long me) {
            return me == a ? closedA : closedB;
        }

        void setClosed(long me, boolean closed) {
            if (me == a) closedA = closed; else closedB = closed;
        }

        long lastRead(long me) {
            return me == a ? readA : readB;
        }

        void setLastRead(long me, long msgId) {
            if (me == a) readA = Math.max(readA, msgId); else readB = Math.max(readB, msgId);
        }
    }

    public static class Pm {
        public final long id, threadId, senderId;
        public final String text;

        Pm(long id, long threadId, long senderId, String text) {
            this.id = id;
            this.threadId = threadId;
            this.senderId = senderId;
            this.text = text;
        }
    }

    public static class News {
        public final long id, userId, initiatorId;
        public final String type, text, createdAt = now();
        public final Long threadId;
        public boolean viewed;

        News(long id, long userId, long initiatorId, String type, String text, Long threadId) {
            this.id = id;
            this.userId = userId;
            this.initiatorId = initiatorId;
            this.type = type;
            this.text = text;
            this.threadId = threadId;
        }
    }

    public static class Present {
        public final long id;
        public final String name, mnemonic, text, chatText;
        public final int coins;

        Present(long id, String name, String mnemonic, String text, String chatText, int coins) {
            this.id = id;
            this.name = name;
            this.mnemonic = mnemonic;
            this.text = text;
            this.chatText = chatText;
            this.coins = coins;
        }
    }

    public static class UserPresent {
        public final long id, receiverId, senderId;
        public final Present present;
        public final int coins;
        public final String createdAt = now();
        public boolean viewed;

        UserPresent(long id, long receiverId, long senderId, Present present, int coins) {
            this.id = id;
            this.receiverId = receiverId;
            this.senderId = senderId;
            this.present = present;
            this.coins = coins;
        }
    }

    public static class Transaction {
        public final long userId;
        public final int coins, balance;
        public final String text, datetime = now();

        Transaction(long userId, int coins, int balance, String text) {
            this.userId = userId;
            this.coins = coins;
            this.balance = balance;
            this.text = text;
        }
    }

    /** A coin package (flat == null) or a flatrate package. */
    public static class Package {
        public final long id;
        public final String name, flat, type, productId;
        public final int period, coins, amount;
        /** A special offer's coins (0: none), shown beside the regular coins, and the purchase screen's header caption and text. */
        public int specialCoins;
        public String specialCaption, specialText;

        Package(long id, String name, String flat, String type, int period, int coins, int amount, String productId) {
            this.id = id;
            this.name = name;
            this.flat = flat;
            this.type = type;
            this.period = period;
            this.coins = coins;
            this.amount = amount;
            this.productId = productId;
        }

        /** The coins a purchase credits: the special offer's while there is one. */
        int offerCoins() {
            return specialCoins > 0 ? specialCoins : coins;
        }
    }

    /** Cost status per flat (-1 not allowed, 1 pay, 2 Basic pays from free coins first, 3 included) and the cost. */
    public static class Price {
        public final String label;
        public final int[] status;
        public final int cost;

        Price(String label, int cost, int basic, int s, int m, int l) {
            this.label = label;
            this.cost = cost;
            this.status = new int[]{basic, s, m, l};
        }

        int status(String flat) {
            return status[Math.max(0, FLATS.indexOf(flat))];
        }
    }

    public static class Sms {
        public final String to, text, tan;

        Sms(String to, String text, String tan) {
            this.to = to;
            this.text = text;
            this.tan = tan;
        }
    }

    public static class Mail {
        public final String to, subject, text, link;

        Mail(String to, String subject, String text, String link) {
            this.to = to;
            this.subject = subject;
            this.text = text;
            this.link = link;
        }
    }

    static class Tan {
        final String code;
        final long created = System.currentTimeMillis();
        int wrong;

        Tan(String code) {
            this.code = code;
        }
    }

    /** An error reply: success false with a code and a message the app shows. */
    static class Fail extends RuntimeException {
        final int code;
        final Reply reply = new Reply();

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** A reply under construction: the envelope's fields and the keys of result.result. */
    static class Reply {
        final Map<String, Object> result = new LinkedHashMap<>();
        List<Map<String, Object>> actions;
        List<Map<String, Object>> cities;

        Reply put(String key, Object value) {
            result.put(key, value);
            return this;
        }

        Reply action(String caption, String description, String buttonText, String buttonAction) {
            if (actions == null) actions = new ArrayList<>();
            Map<String, Object> a = new LinkedHashMap<>();
            a.put("type", "modal_message");
            a.put("caption", caption);
            a.put("description", description);
            a.put("button_text", buttonText);
            a.put("button_action", buttonAction);
            a.put("button_params", new LinkedHashMap<>());
            a.put("button_second_text", "");
            a.put("button_second_action", "cancel");
            a.put("button_second_params", new LinkedHashMap<>());
            actions.add(a);
            return this;
        }
    }

    interface Method {
        Reply run(Map<String, String> p, Map<String, byte[]> files);
    }

    // ---------------------------------------------------------------- state

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Integer, ChatPage> chatPages = new LinkedHashMap<>();
    final Map<Long, PmThread> threads = new LinkedHashMap<>();
    final List<Pm> pms = new ArrayList<>();
    final List<News> news = new ArrayList<>();
    final Map<Long, Present> presents = new LinkedHashMap<>();
    final List<UserPresent> userPresents = new ArrayList<>();
    final List<Transaction> transactions = new ArrayList<>();
    final Map<Long, Package> packages = new LinkedHashMap<>();
    final Map<String, Price> prices = new LinkedHashMap<>();
    final Map<String, List<String>> zipCities = new HashMap<>();
    final Map<String, Tan> tans = new HashMap<>();
    final Map<String, List<Long>> tanRequests = new HashMap<>();
    final Set<String> confirmedMsisdns = new LinkedHashSet<>();
    final Map<String, Object[]> verifyTokens = new HashMap<>();
    final Set<String> providerTransactions = new LinkedHashSet<>();
    final Map<String, byte[]> files = new HashMap<>();
    final List<Sms> smsLog = new ArrayList<>();
    final List<Mail> mailLog = new ArrayList<>();
    final Map<String, Method> methods = new HashMap<>();
    /** Server dialogs (modal_message actions) waiting for a user, sent with the user's next reply. */
    final Map<Long, List<Map<String, Object>>> notices = new HashMap<>();
    final Random random = new Random();
    String version = "2.3.1";
    String colorChar = "\u00a7", telChar = "\u260e";
    String baseUrl = "http://127.0.0.1";
    private long seq = 1;

    long next() {
        return seq++;
    }

    static String now() {
        return LocalDateTime.now().format(DATE_TIME);
    }

    Portal() {
        addChatPage(942, "Partnersuche", "0");
        addChatPage(944, "Online-Dating", "1");
        String[][] pr = {{"Rose", "rose", "5"}, {"Herz", "herz", "10"}, {"Sekt", "sekt", "20"}, {"Teddy", "teddy", "50"}};
        for (String[] x : pr) {
            long id = next();
            if (id == COIN_PRESENT_ID) id = next();
            presents.put(id, new Present(id, x[0], x[1], "Ein Geschenk: " + x[0], "schenkt %s: " + x[0], Integer.parseInt(x[2])));
        }
        prices.put("user_action_message_write", new Price("Chatnachricht", 1, 2, 3, 3, 3));
        prices.put("user_action_message_coloured", new Price("Farbige Nachricht", 1, 1, 1, 3, 3));
        prices.put("user_action_message_tel", new Price("Telefonnummer im Chat", 2, 1, 1, 1, 3));
        prices.put("user_action_private_message_write", new Price("Private Nachricht", 2, 1, 3, 3, 3));
        prices.put("user_action_profile_about", new Price("Über-mich-Text", 0, 3, 3, 3, 3));
        prices.put("user_action_profile_gallery", new Price("Galeriebild", 5, 1, 1, 3, 3));
        prices.put("user_action_profile_image", new Price("Profilbild", 0, 3, 3, 3, 3));
        prices.put("user_action_profile_visitors", new Price("Profilbesucher", 0, 3, 3, 3, 3));
        prices.put("user_action_user_present", new Price("Geschenke", 0, 1, 1, 1, 1));
        int[][] coinPacks = {{50, 499}, {120, 999}, {300, 1999}};
        for (int[] c : coinPacks) {
            long id = next();
            packages.put(id, new Package(id, c[0] + " Coins", null, "ticket", 0, c[0], c[1], "coins_" + c[0]));
        }
        long basicId = next();
        packages.put(basicId, new Package(basicId, "Basic", "Basic", "ticket", 1, 0, 0, "flat_basic"));
        for (int rank = 1; rank < FLATS.size(); rank++) {
            String flat = FLATS.get(rank);
            int monthly = 990 + (rank - 1) * 1000;
            int coins = 100 * rank;
            long id = next();
            packages.put(id, new Package(id, flat + " 1 Monat", flat, "ticket", 1, coins, monthly, flat.toLowerCase(Locale.ROOT) + "_ticket_1"));
            id = next();
            packages.put(id, new Package(id, flat + " Abo", flat, "subscription", 1, coins * 9 / 10, monthly * 9 / 10, flat.toLowerCase(Locale.ROOT) + "_abo_1"));
            id = next();
            packages.put(id, new Package(id, flat + " 3 Monate", flat, "ticket", 3, coins * 5 / 2, monthly * 5 / 2, flat.toLowerCase(Locale.ROOT) + "_ticket_3"));
        }
        String[][] zips = {{"10115", "Berlin"}, {"20095", "Hamburg"}, {"50667", "Köln"}, {"60311", "Frankfurt am Main"},
                {"80331", "München"}, {"01945", "Ruhland"}, {"01945", "Lindenau"}, {"01945", "Schwarzbach"}};
        for (String[] z : zips) {
            addLocation(z[0], z[1]);
        }
        files.put(PLACEHOLDER, placeholder());
        registerMethods();
    }

    // ---------------------------------------------------------------- small helpers

    static Fail fail(int code, String message) {
        return new Fail(code, message);
    }

    static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null || v.equals("null") ? null : v.trim();
    }

    static String need(Map<String, String> p, String key) {
        String v = str(p, key);
        if (v == null || v.isEmpty()) throw fail(9002, "Angabe fehlt: " + key);
        return v;
    }

    static long num(Map<String, String> p, String key) {
        try {
            return Long.parseLong(need(p, key));
        } catch (NumberFormatException e) {
            throw fail(9002, "Ungültige Angabe: " + key);
        }
    }

    static int intOr(Map<String, String> p, String key, int def) {
        try {
            String v = str(p, key);
            return v == null || v.isEmpty() ? def : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            throw fail(9002, "Ungültige Angabe: " + key);
        }
    }

    /** Values of key[0], key[1], ... in index order, or of the plain key; "-1" entries are left out. */
    static List<String> list(Map<String, String> p, String key) {
        TreeMap<Integer, String> found = new TreeMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            String k = e.getKey();
            if (k.startsWith(key + "[") && k.endsWith("]")) {
                try {
                    found.put(Integer.parseInt(k.substring(key.length() + 1, k.length() - 1)), e.getValue());
                } catch (NumberFormatException ignored) {
                    // not an indexed entry
                }
            }
        }
        List<String> out = new ArrayList<>();
        for (String v : found.values()) {
            if (v != null && !v.equals("-1") && !v.equals("null") && !v.isEmpty()) out.add(v.trim());
        }
        String plain = str(p, key);
        if (found.isEmpty() && plain != null && !plain.isEmpty() && !plain.equals("-1")) out.add(plain);
        return out;
    }

    static List<Long> ids(Map<String, String> p, String key) {
        try {
            return list(p, key).stream().map(Long::parseLong).collect(Collectors.toList());
        } catch (NumberFormatException e) {
            throw fail(9002, "Ungültige Angabe: " + key);
        }
    }

    static <T> List<T> page(List<T> all, Map<String, String> p) {
        int offset = Math.max(0, intOr(p, "offset", 0));
        return offset >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + PAGE_SIZE)));
    }

    static String html(String s) {
        return s == null ? null : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static int flag(boolean b) {
        return b ? 1 : 0;
    }

    /** Attaches the dialogs waiting for the calling user (user_id) to the reply, once. */
    Reply withNotices(Map<String, String> p, Reply r) {
        User u = userById(str(p, "user_id"));
        List<Map<String, Object>> waiting = u == null ? null : notices.remove(u.id);
        if (waiting != null) {
            if (r.actions == null) r.actions = new ArrayList<>();
            r.actions.addAll(waiting);
        }
        return r;
    }

    /** The calling user (user_id); unknown, deleted or blocked users are refused. */
    User me(Map<String, String> p) {
        User u = optMe(p);
        if (u == null) throw fail(1001, "Bitte melde dich an.");
        return u;
    }

    User optMe(Map<String, String> p) {
        String id = str(p, "user_id");
        if (id == null || id.isEmpty() || id.equals("0")) return null;
        User u = userById(id);
        if (u == null || u.deleted) throw fail(1001, "Dieser Account existiert nicht mehr.");
        if (u.blocked) throw fail(1002, "Dieser Account wurde gesperrt.");
        u.lastSeen = System.currentTimeMillis();
        expireFlat(u);
        return u;
    }

    User userById(String id) {
        try {
            return id == null ? null : users.get(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Another user the caller acts on; must exist and not be deleted. */
    User other(User me, String id) {
        User u = userById(id);
        if (u == null || u.deleted) throw fail(1001, "Dieses Profil existiert nicht mehr.");
        if (me != null && u.id == me.id) throw fail(9003, "Das geht nicht mit dem eigenen Profil.");
        return u;
    }

    User byNickname(String nickname) {
        for (User u : users.values()) {
            if (u.nickname != null && u.nickname.equalsIgnoreCase(nickname)) return u;
        }
        return null;
    }

    // ---------------------------------------------------------------- coins and flatrates

    void expireFlat(User u) {
        if (u.flatEnd != null && LocalDateTime.now().isAfter(u.flatEnd)) {
            u.flat = "Basic";
            u.flatPackageId = null;
            u.flatStart = u.flatEnd = u.flatCancelled = null;
            u.flatProvider = null;
        }
    }

    /** Coins an action costs the user now: -1 not allowed, 0 free. */
    int cost(User u, String action) {
        Price pr = prices.get(action);
        if (pr == null) return 0;
        switch (pr.status(u.flat)) {
            case -1:
                return -1;
            case 1:
                return pr.cost;
            case 2:
                return "Basic".equals(u.flat) && u.balanceFree >= pr.cost ? 0 : pr.cost;
            default:
                return 0;
        }
    }

    /** Checks that the user can pay the action (throws otherwise) and returns what it will cost. */
    int check(User u, String action) {
        int c = cost(u, action);
        if (c < 0) throw fail(6000, "Das ist mit deinem Tarif nicht möglich.");
        if (c > u.balance) throw fail(6001, "Du hast nicht genügend Coins.");
        return c;
    }

    /** Charges an action the user can pay (check first). */
    void charge(User u, String action) {
        Price pr = prices.get(action);
        if (pr == null) return;
        int status = pr.status(u.flat);
        if (status == 2 && "Basic".equals(u.flat) && u.balanceFree >= pr.cost) {
            u.balanceFree -= pr.cost;
        } else if (status == 1 || status == 2) {
            pay(u, pr.cost, pr.label);
        }
    }

    void pay(User u, int coins, String text) {
        if (coins <= 0) return;
        if (coins > u.balance) throw fail(6001, "Du hast nicht genügend Coins.");
        u.balance -= coins;
        transactions.add(new Transaction(u.id, -coins, u.balance, text));
    }

    void credit(User u, int coins, String text) {
        u.balance += coins;
        transactions.add(new Transaction(u.id, coins, u.balance, text));
    }

    // ---------------------------------------------------------------- messages "sent" by the portal

    void sendVerificationMail(User u) {
        String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE) + u.id;
        verifyTokens.put(token, new Object[]{u.id, u.email});
        String link = baseUrl + "/verify/" + token;
        mailLog.add(new Mail(u.email, "Bitte bestätige deine E-Mail-Adresse",
                "Hallo " + u.nickname + ",\nbitte bestätige deine E-Mail-Adresse über diesen Link:\n" + link, link));
    }

    /** Opens a verification link; returns the page text. */
    String verify(String token) {
        Object[] t = verifyTokens.remove(token);
        User u = t == null ? null : users.get((Long) t[0]);
        if (u == null || !t[1].equals(u.email)) return "Dieser Link ist nicht mehr gültig.";
        u.emailVerified = true;
        return "Deine E-Mail-Adresse " + u.email + " ist bestätigt.";
    }

    void addNews(User receiver, User initiator, String type, String text, Long threadId) {
        news.add(new News(next(), receiver.id, initiator.id, type, "<b>" + html(initiator.nickname) + "</b> " + text, threadId));
    }

    // ---------------------------------------------------------------- JSON views

    Map<String, Object> brief(User u, User viewer) {
        Map<String, Object> m = obj("user_id", u.id, "id", u.id, "nickname", u.nickname, "sex", u.sex, "age", u.age(),
                "city", u.city, "zipcode", "-1".equals(u.zipcode) ? null : u.zipcode, "online", flag(u.isOnline()),
                "private_chat", flag(u.allowOneToOne), "location_based_service", flag(u.lbsActivated), "teletext", 0,
                "search_sex", u.searchSex, "profile_image_url", u.picture, "is_deleted", flag(u.deleted));
        return m;
    }

    Map<String, Object> partner(User u, User viewer) {
        return obj("id", u.id, "nickname", u.nickname, "sex", u.sex, "age", u.age(), "city", u.city,
                "zipcode", "-1".equals(u.zipcode) ? null : u.zipcode, "search_sex", u.searchSex,
                "is_blocked", flag(viewer.blocks.contains(u.id)), "is_favorite", flag(viewer.favorites.contains(u.id)),
                "is_deleted", flag(u.deleted), "is_online", flag(u.isOnline()), "picture", u.picture);
    }

    Map<String, Object> completeProfile(User u, User viewer) {
        boolean own = viewer != null && viewer.id == u.id;
        Map<String, Object> user = obj("id", u.id, "nickname", u.nickname, "sex", u.sex, "birthdate", u.birthdate,
                "hide_zodiac", 0, "allow_one_to_one", flag(u.allowOneToOne), "private_chat", flag(u.allowOneToOne),
                "location_based_service", flag(u.lbsActivated), "mIsdelted", flag(u.deleted));
        if (own) {
            user.put("msisdn", u.msisdn);
            user.put("dummy_msisdn", flag(u.isDummyMsisdn()));
            user.put("email", u.email);
            user.put("email_verified", flag(u.emailVerified));
        }
        Map<String, Object> profile = obj("user_id", u.id, "sex", u.sex, "birthdate", u.birthdate, "age", u.age(),
                "zipcode", "-1".equals(u.zipcode) ? null : u.zipcode, "city", u.city, "country", "DE",
                "weight", u.weight, "height", u.height, "figure", u.figure, "hair_color", u.hairColor,
                "hair_length", u.hairLength, "eye_color", u.eyeColor);
        Map<String, Object> search = obj("sex", u.searchSex, "age_min", u.ageMin, "age_max", u.ageMax,
                "height_min", u.heightMin, "height_max", u.heightMax, "weight_min", u.weightMin, "weight_max", u.weightMax,
                "zipcode", "-1".equals(u.searchZipcode) ? null : u.searchZipcode, "city", u.searchCity, "radius", u.radius,
                "figure", u.searchFigure, "hair_color", u.searchHairColor, "hair_length", u.searchHairLength,
                "eye_color", u.searchEyeColor, "intention", u.intention);
        search.replaceAll((k, v) -> v == null || v.equals(-1) || "-1".equals(v) || v.equals(Collections.emptyList()) ? null : v);
        List<Object> gallery = new ArrayList<>();
        for (Picture pic : u.gallery) {
            gallery.add(obj("id", pic.id, "picture", pic.url));
        }
        return obj("profile", profile,
                "about_text", u.aboutText == null ? null : obj("user_id", u.id, "text", u.aboutText, "status", "1"),
                "picture", u.picture, "user", user, "profile_search", search, "gallery_pictures", gallery,
                "is_blocked_by_viewer", flag(viewer != null && viewer.blocks.contains(u.id)),
                "is_favorite_of_viewer", flag(viewer != null && viewer.favorites.contains(u.id)));
    }

    Map<String, Object> presentJson(Present pr, int coins) {
        return obj("id", pr.id, "name", pr.name, "mnemonic", pr.mnemonic, "text", pr.text, "chat_text", pr.chatText,
                "coins", coins, "image_url", pictureUrl(PLACEHOLDER));
    }

    Map<String, Object> pmJson(Pm m, User viewer) {
        PmThread t = threads.get(m.threadId);
        User receiver = users.get(m.senderId == t.a ? t.b : t.a);
        return obj("id", m.id, "sender_id", m.senderId, "text", m.text, "thread", obj("id", t.id),
                "receiver", partner(receiver, viewer));
    }

    Map<String, Object> userStatus(User u) {
        return obj("count_unread_private_messages", unreadPms(u), "count_unread_news",
                (int) news.stream().filter(n -> n.userId == u.id && !n.viewed).count(), "balance", u.balance,
                "is_email_valid", flag(u.emailVerified), "dummy_msisdn", flag(u.isDummyMsisdn()),
                "allow_one_to_one", flag(u.allowOneToOne), "lbs_activated", flag(u.lbsActivated));
    }

    int unread(PmThread t, User u) {
        if (t.closedBy(u.id)) return 0;
        long read = t.lastRead(u.id);
        return (int) pms.stream().filter(m -> m.threadId == t.id && m.senderId != u.id && m.id > read).count();
    }

    int unreadPms(User u) {
        int n = 0;
        for (PmThread t : threads.values()) {
            if (t.a == u.id || t.b == u.id) n += unread(t, u);
        }
        return n;
    }

    static Map<String, Object> rtlDate(LocalDateTime t) {
        return t == null ? null : obj("date", t.format(DATE_TIME), "timezone_type", "3", "timezone", java.util.TimeZone.getDefault().getID());
    }

    // ---------------------------------------------------------------- validation

    static String wellFormedMsisdn(String raw) {
        if (raw == null) return null;
        String s = raw.replaceAll("[\\s/()\\-.]", "");
        if (s.startsWith("+")) s = s.substring(1);
        else if (s.startsWith("00")) s = s.substring(2);
        else if (s.startsWith("0")) s = "49" + s.substring(1);
        return s.matches("491[567]\\d{7,10}") ? s : null;
    }

    static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    static boolean validNickname(String nickname) {
        return nickname != null && nickname.matches("[\\p{L}\\p{N}_.\\-]{3,20}");
    }

    String nicknameError(String nickname, User self) {
        if (!validNickname(nickname)) return "Der Nickname muss 3 bis 20 Zeichen lang sein (Buchstaben, Ziffern, _ . -).";
        User other = byNickname(nickname);
        if (other != null && other != self) return "Dieser Nickname ist leider schon vergeben.";
        return null;
    }

    String suggestion(String nickname) {
        String base = nickname == null ? "" : nickname.replaceAll("[^\\p{L}\\p{N}_.\\-]", "");
        if (base.length() < 3) base = (base + "user").substring(0, Math.max(3, Math.min(base.length() + 4, 16)));
        if (base.length() > 16) base = base.substring(0, 16);
        for (int i = 1; ; i++) {
            if (byNickname(base + i) == null) return base + i;
        }
    }

    /** Checks a TAN for the number; wrong: 3000, too many tries: 5000, none/expired: 10000. */
    void checkTan(String msisdn, String tan) {
        Tan t = tans.get(msisdn);
        if (t == null || System.currentTimeMillis() - t.created > 30 * 60 * 1000L) {
            tans.remove(msisdn);
            throw fail(10000, "Die TAN ist abgelaufen. Bitte fordere eine neue TAN an.");
        }
        if (!t.code.equals(tan)) {
            if (++t.wrong >= 3) {
                tans.remove(msisdn);
                throw fail(5000, "Zu viele Fehlversuche. Bitte fordere eine neue TAN an.");
            }
            throw fail(3000, "Die TAN ist falsch.");
        }
        tans.remove(msisdn);
    }

    static String code(List<String> allowed, String value, String what) {
        if (value == null || value.isEmpty() || value.equals("-1")) return "-1";
        if (!allowed.contains(value)) throw fail(9004, "Ungültige Angabe: " + what);
        return value;
    }

    static List<String> codes(List<String> allowed, List<String> values, String what) {
        for (String v : values) {
            code(allowed, v, what);
        }
        return values;
    }

    static String intText(String value, String what) {
        if (value == null || value.isEmpty() || value.equals("-1")) return "-1";
        try {
            return String.valueOf(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            throw fail(9004, "Ungültige Angabe: " + what);
        }
    }

    static String birthdate(String value, int code) {
        try {
            LocalDate d = LocalDate.parse(value);
            if (Period.between(d, LocalDate.now()).getYears() < 16) throw fail(code, "Du musst mindestens 16 Jahre alt sein.");
            return d.toString();
        } catch (java.time.DateTimeException e) {
            throw fail(code, "Bitte gib ein gültiges Geburtsdatum an.");
        }
    }

    /** Zipcode → city; an ambiguous zipcode without a matching city asks the app to choose (4000). */
    String city(String zipcode, String city) {
        if (zipcode.equals("-1")) return null;
        if (!zipcode.matches("\\d{5}")) throw fail(9004, "Bitte gib eine gültige Postleitzahl an.");
        List<String> cities = zipCities.getOrDefault(zipcode, Collections.emptyList());
        if (city != null && !city.isEmpty() && (cities.isEmpty() || cities.contains(city))) return city;
        if (cities.size() == 1) return cities.get(0);
        if (cities.isEmpty()) return null;
        Fail f = fail(4000, "Bitte wähle deinen Ort");
        f.reply.cities = new ArrayList<>();
        for (String c : cities) {
            f.reply.cities.add(obj("name", c));
        }
        throw f;
    }

    // ---------------------------------------------------------------- Java API helpers

    User newUser(String nickname, String password, String sex, String birthdate, String email) {
        if (byNickname(nickname) != null) throw new IllegalArgumentException("nickname taken: " + nickname);
        User u = new User(next());
        u.nickname = nickname;
        u.password = password;
        u.sex = sex;
        u.birthdate = birthdate;
        u.email = email;
        users.put(u.id, u);
        return u;
    }

    void addChatPage(int number, String name, String grade) {
        chatPages.put(number, new ChatPage(number, name, grade));
    }

    void addLocation(String zipcode, String city) {
        zipCities.computeIfAbsent(zipcode, k -> new ArrayList<>()).add(city);
    }

    ChatLine chatLine(int page, User u, String text, int colorText) {
        ChatPage cp = chatPages.get(page);
        ChatLine line = new ChatLine(next(), page, u == null ? 0 : u.id, u == null ? "System" : html(u.nickname), text,
                u == null ? 0 : "w".equals(u.sex) ? 5 : 0, colorText);
        cp.lines.add(line);
        return line;
    }

    // ---------------------------------------------------------------- the API methods

    void on(String name, Method m) {
        methods.put(name, m);
    }

    private void registerMethods() {
        // ---- start, version, status
        on("app.system.version", (p, f) -> new Reply().put("version_android", version));
        on("app.user.checkStatus", (p, f) -> {
            User u = me(p);
            if (u.loginPassword != null && !u.loginPassword.equals(u.password)) {
                throw fail(1003, "Dein Passwort wurde geändert. Bitte melde dich neu an.");
            }
            return new Reply().put("user_status", userStatus(u)).put("interval", 30);
        });
        on("app.user.getBalance", (p, f) -> {
            User u = me(p);
            return new Reply().put("balance", u.balance).put("balance_free", u.balanceFree).put("userflat", u.flat);
        });
        on("app.news.getCountUnreadNews", (p, f) -> {
            User u = me(p);
            return new Reply().put("count", (int) news.stream().filter(n -> n.userId == u.id && !n.viewed).count());
        });

        // ---- login, logout, password
        on("app.user.login", (p, f) -> {
            String identity = need(p, "identity");
            String password = StubServer.decryptPassword(str(p, "password"));
            String msisdn = wellFormedMsisdn(identity);
            User found = null;
            for (User u : users.values()) {
                if (identity.equalsIgnoreCase(u.nickname) || identity.equalsIgnoreCase(u.email)
                        || (msisdn != null && msisdn.equals(u.msisdn))) {
                    found = u;
                    break;
                }
            }
            if (found == null || password == null || !password.equals(found.password)) {
                throw fail(1000, "Nickname oder Passwort ist falsch.");
            }
            if (found.deleted) throw fail(1001, "Dieser Account wurde gelöscht.");
            if (found.blocked) throw fail(1002, "Dieser Account wurde gesperrt.");
            found.lastSeen = System.currentTimeMillis();
            found.loginPassword = found.password;
            return new Reply().put("user_id", found.id).put("email_verified", flag(found.emailVerified));
        });
        on("app.user.logout", (p, f) -> {
            User u = me(p);
            String token = str(p, "token");
            if (token != null) u.pushTokens.remove(token);
            u.lastSeen = 0;
            return new Reply().put("success", true);
        });
        on("app.user.sendNewPassword", (p, f) -> {
            String email = need(p, "email");
            User found = null;
            for (User u : users.values()) {
                if (!u.deleted && email.equalsIgnoreCase(u.email)) found = u;
            }
            if (found == null) throw fail(1000, "Diese E-Mail-Adresse ist uns nicht bekannt.");
            StringBuilder pw = new StringBuilder();
            String chars = "abcdefghkmnpqrstuvwxyz23456789";
            for (int i = 0; i < 8; i++) {
                pw.append(chars.charAt(random.nextInt(chars.length())));
            }
            found.password = pw.toString();
            mailLog.add(new Mail(found.email, "Dein neues Passwort",
                    "Hallo " + found.nickname + ",\ndein neues Passwort lautet: " + pw, null));
            return new Reply().put("success", true);
        });

        // ---- registration, phone number, e-mail
        on("app.user.validateMsisdn", (p, f) -> {
            String wf = wellFormedMsisdn(need(p, "msisdn"));
            if (wf == null) throw fail(1000, "Bitte gib eine gültige deutsche Handynummer an.");
            for (User u : users.values()) {
                if (!u.deleted && wf.equals(u.msisdn)) throw fail(2000, "Diese Handynummer ist bereits registriert.");
            }
            List<Long> times = tanRequests.computeIfAbsent(wf, k -> new ArrayList<>());
            long t = System.currentTimeMillis();
            times.removeIf(x -> t - x > 10 * 60 * 1000L);
            if (times.size() >= 5) throw fail(3000, "Zu viele Anfragen. Bitte versuche es später noch einmal.");
            times.add(t);
            String tan = String.format("%04d", random.nextInt(10000));
            tans.put(wf, new Tan(tan));
            smsLog.add(new Sms(wf, "Deine TAN lautet: " + tan, tan));
            return new Reply().put("well_formed_msisdn", wf);
        });
        on("app.user.validateTan", (p, f) -> {
            String wf = wellFormedMsisdn(need(p, "msisdn"));
            if (wf == null) throw fail(10000, "Bitte gib deine Handynummer erneut ein.");
            checkTan(wf, need(p, "tan"));
            confirmedMsisdns.add(wf);
            return new Reply().put("success", true);
        });
        on("app.user.changeMsisdn", (p, f) -> {
            User u = me(p);
            String wf = wellFormedMsisdn(need(p, "msisdn"));
            if (wf == null) throw fail(10000, "Bitte gib deine Handynummer erneut ein.");
            checkTan(wf, need(p, "tan"));
            u.msisdn = wf;
            return new Reply().put("success", true);
        });
        on("app.user.validateNickname", (p, f) -> {
            String nickname = need(p, "nickname");
            if (!validNickname(nickname)) throw fail(1000, nicknameError(nickname, null));
            boolean free = byNickname(nickname) == null;
            Reply r = new Reply().put("success", free);
            if (!free) r.put("suggestion", suggestion(nickname));
            return r;
        });
        on("app.user.create", (p, f) -> {
            String nickname = str(p, "nickname");
            String error = nicknameError(nickname, null);
            if (error != null) throw fail(1000, error);
            String sex = str(p, "sex");
            if (!"m".equals(sex) && !"w".equals(sex) && !"u".equals(sex)) throw fail(2000, "Bitte gib dein Geschlecht an.");
            String email = str(p, "email");
            if (!validEmail(email)) throw fail(3000, "Bitte gib eine gültige E-Mail-Adresse an.");
            for (User u : users.values()) {
                if (!u.deleted && email.equalsIgnoreCase(u.email)) throw fail(3000, "Diese E-Mail-Adresse ist bereits registriert.");
            }
            String password = StubServer.decryptPassword(str(p, "password"));
            if (password == null || password.isEmpty()) throw fail(7000, "Bitte gib ein Passwort ein.");
            if (password.length() < 6) throw fail(7001, "Das Passwort muss mindestens 6 Zeichen lang sein.");
            String birth = str(p, "birthdate");
            birth = birth == null || birth.isEmpty() ? null : birthdate(birth, 8000);
            String msisdn = wellFormedMsisdn(str(p, "msisdn"));
            if (str(p, "msisdn") != null && (msisdn == null || !confirmedMsisdns.contains(msisdn))) {
                throw fail(2000, "Deine Handynummer ist nicht bestätigt.");
            }
            User u = newUser(nickname, password, sex, birth, email);
            u.allowNewsletter = "1".equals(str(p, "allow_newsletter"));
            if (msisdn != null) {
                u.msisdn = msisdn;
                confirmedMsisdns.remove(msisdn);
            }
            u.lastSeen = System.currentTimeMillis();
            sendVerificationMail(u);
            return new Reply().put("user_id", u.id);
        });
        on("app.user.sendVerificationMail", (p, f) -> {
            User u = me(p);
            String email = str(p, "email");
            if (email != null && !email.isEmpty() && !email.equalsIgnoreCase(u.email)) {
                changeEmail(u, email);
            }
            sendVerificationMail(u);
            return new Reply().put("success", true);
        });

        // ---- account settings
        on("app.user.changePrivatechatStatus", (p, f) -> {
            User u = me(p);
            String status = need(p, "status");
            if (!status.equals("0") && !status.equals("1")) throw fail(9004, "Ungültige Angabe: status");
            u.allowOneToOne = status.equals("1");
            return new Reply().put("success", true);
        });
        on("app.user.changePassword", (p, f) -> {
            User u = me(p);
            String old = StubServer.decryptPassword(str(p, "old_password"));
            String neu = StubServer.decryptPassword(str(p, "new_password"));
            if (old == null || !old.equals(u.password)) throw fail(7000, "Das alte Passwort ist falsch.");
            if (neu == null || neu.length() < 6) throw fail(7001, "Das neue Passwort muss mindestens 6 Zeichen lang sein.");
            u.password = neu;
            u.loginPassword = neu;
            return new Reply().put("success", true);
        });
        on("app.user.changeEmail", (p, f) -> {
            User u = me(p);
            changeEmail(u, need(p, "email"));
            sendVerificationMail(u);
            return new Reply().put("success", true);
        });
        on("app.user.changeNickname", (p, f) -> {
            User u = me(p);
            String nickname = need(p, "nickname");
            String error = nicknameError(nickname, u);
            if (error != null) throw fail(1000, error);
            u.nickname = nickname;
            return new Reply().put("success", true);
        });
        on("app.user.delete", (p, f) -> {
            User u = me(p);
            u.deleted = true;
            u.pushTokens.clear();
            return new Reply().put("success", true);
        });

        // ---- profiles
        on("app.user.getProfile", (p, f) -> {
            User viewer = optViewer(p);
            User u;
            if (str(p, "user_id") != null && !"0".equals(str(p, "user_id"))) {
                u = userById(str(p, "user_id"));
            } else {
                long lineId = num(p, "chat_message_id");
                ChatLine line = chatPages.values().stream().flatMap(c -> c.lines.stream())
                        .filter(l -> l.id == lineId).findFirst().orElse(null);
                u = line == null ? null : users.get(line.userId);
            }
            if (u == null || u.deleted || u.blocked) throw fail(1001, "Dieses Profil existiert nicht mehr.");
            if (viewer != null && viewer.id != u.id) {
                boolean first = !u.visitors.containsKey(viewer.id);
                u.visitors.remove(viewer.id);
                u.visitors.put(viewer.id, LocalDateTime.now());
                if (first) addNews(u, viewer, "new_visitor", "hat dein Profil besucht.", null);
            }
            return new Reply().put("profile", completeProfile(u, viewer));
        });
        on("app.profile.update", (p, f) -> {
            User u = me(p);
            String sex = str(p, "sex");
            if (sex != null && !sex.isEmpty() && !sex.equals("m") && !sex.equals("w")) throw fail(9004, "Ungültige Angabe: sex");
            String birth = str(p, "birthdate");
            birth = birth == null || birth.isEmpty() ? u.birthdate : birthdate(birth, 8000);
            String zipcode = intOrCode(str(p, "zipcode"));
            String weight = intText(str(p, "weight"), "weight"), height = intText(str(p, "height"), "height");
            String figure = code(FIGURES, str(p, "figure"), "figure"), hairColor = code(HAIR_COLORS, str(p, "hair_color"), "hair_color");
            String hairLength = code(HAIR_LENGTHS, str(p, "hair_length"), "hair_length"), eyeColor = code(EYE_COLORS, str(p, "eye_color"), "eye_color");
            String city = city(zipcode, str(p, "city"));
            if (sex != null && !sex.isEmpty()) u.sex = sex;
            u.birthdate = birth;
            u.zipcode = zipcode;
            u.city = city;
            u.weight = weight;
            u.height = height;
            u.figure = figure;
            u.hairColor = hairColor;
            u.hairLength = hairLength;
            u.eyeColor = eyeColor;
            return new Reply().put("success", true);
        });
        on("app.profile.search.update", (p, f) -> {
            User u = me(p);
            String sex = str(p, "sex");
            if (sex != null && !sex.isEmpty() && !Arrays.asList("m", "w", "b").contains(sex)) throw fail(9004, "Ungültige Angabe: sex");
            String zipcode = intOrCode(str(p, "zipcode"));
            String radius = str(p, "radius");
            radius = radius == null || radius.isEmpty() ? "-1" : code(RADII, radius, "radius");
            List<String> figure = codes(FIGURES, list(p, "figure"), "figure"), hairColor = codes(HAIR_COLORS, list(p, "hair_color"), "hair_color");
            List<String> hairLength = codes(HAIR_LENGTHS, list(p, "hair_length"), "hair_length"), eyeColor = codes(EYE_COLORS, list(p, "eye_color"), "eye_color");
            List<String> intention = codes(INTENTIONS, list(p, "intention"), "intention");
            int[] range = {intOr(p, "weight_min", -1), intOr(p, "weight_max", -1), intOr(p, "height_min", -1),
                    intOr(p, "height_max", -1), intOr(p, "age_min", -1), intOr(p, "age_max", -1)};
            String city = city(zipcode, str(p, "city"));
            if (sex != null && !sex.isEmpty()) u.searchSex = sex;
            u.searchZipcode = zipcode;
            u.searchCity = city;
            u.radius = radius;
            u.searchFigure = figure;
            u.searchHairColor = hairColor;
            u.searchHairLength = hairLength;
            u.searchEyeColor = eyeColor;
            u.intention = intention;
            u.weightMin = range[0];
            u.weightMax = range[1];
            u.heightMin = range[2];
            u.heightMax = range[3];
            u.ageMin = range[4];
            u.ageMax = range[5];
            return new Reply().put("success", true);
        });
        on("app.profile.uploadPicture", (p, f) -> {
            User u = me(p);
            check(u, "user_action_profile_image");
            String url = store(f.get("picture"));
            charge(u, "user_action_profile_image");
            u.picture = url;
            return new Reply().put("success", true).put("balance", u.balance);
        });
        on("app.profile.deletePicture", (p, f) -> {
            User u = me(p);
            if (u.picture == null) throw fail(9005, "Du hast kein Profilbild.");
            u.picture = null;
            return new Reply().put("success", true);
        });
        on("app.gallery.picture.uploadPicture", (p, f) -> {
            User u = me(p);
            if (u.gallery.size() >= MAX_GALLERY) throw fail(9005, "Du hast schon " + MAX_GALLERY + " Galeriebilder.");
            check(u, "user_action_profile_gallery");
            String url = store(f.get("picture"));
            charge(u, "user_action_profile_gallery");
            Picture pic = new Picture(next(), url);
            u.gallery.add(pic);
            return new Reply().put("success", true).put("image_id", pic.id).put("balance", u.balance);
        });
        on("app.gallery.picture.deletePicture", (p, f) -> {
            User u = me(p);
            long id = num(p, "picture_id");
            if (!u.gallery.removeIf(pic -> pic.id == id)) throw fail(9005, "Dieses Bild gibt es nicht.");
            return new Reply().put("success", true);
        });
        on("app.profile.updateAboutText", (p, f) -> {
            User u = me(p);
            String text = need(p, "text");
            if (text.length() > 500) throw fail(9004, "Der Text darf höchstens 500 Zeichen lang sein.");
            check(u, "user_action_profile_about");
            charge(u, "user_action_profile_about");
            u.aboutText = text;
            return new Reply().put("success", true).put("balance", u.balance);
        });
        on("app.profile.deleteAboutText", (p, f) -> {
            me(p).aboutText = null;
            return new Reply().put("success", true);
        });

        // ---- favourites, blocks, visitors, news
        on("app.favorite.getFavorites", (p, f) -> {
            User u = me(p);
            int limit = intOr(p, "limit", 10000);
            return new Reply().put("favorites", u.favorites.stream().map(users::get).limit(limit)
                    .map(x -> brief(x, u)).collect(Collectors.toList()));
        });
        on("app.favorite.create", (p, f) -> {
            User u = me(p);
            User o = other(u, need(p, "favorite_id"));
            if (u.blocks.contains(o.id)) throw fail(9006, "Du hast diesen Nutzer blockiert.");
            if (u.favorites.add(o.id)) addNews(o, u, "new_favorite", "hat dich zu den Favoriten hinzugefügt.", null);
            return new Reply().put("success", true);
        });
        on("app.favorite.delete", (p, f) -> {
            User u = me(p);
            List<Long> ids = ids(p, "favorite_ids");
            if (ids.isEmpty()) throw fail(9002, "Angabe fehlt: favorite_ids");
            u.favorites.removeAll(ids);
            return new Reply().put("success", true);
        });
        on("app.favorite.check", (p, f) -> new Reply().put("success", me(p).favorites.contains(num(p, "favorite_id"))));
        on("app.block.getBlocks", (p, f) -> {
            User u = me(p);
            List<User> all = u.blocks.stream().map(users::get).collect(Collectors.toList());
            return new Reply().put("blocks", page(all, p).stream().map(x -> brief(x, u)).collect(Collectors.toList()));
        });
        on("app.block.create", (p, f) -> {
            User u = me(p);
            User o = other(u, need(p, "blocked_id"));
            u.blocks.add(o.id);
            u.favorites.remove(o.id);
            return new Reply().put("success", true);
        });
        on("app.block.delete", (p, f) -> {
            User u = me(p);
            List<Long> ids = ids(p, "blocked_ids");
            if (ids.isEmpty()) throw fail(9002, "Angabe fehlt: blocked_ids");
            u.blocks.removeAll(ids);
            return new Reply().put("success", true);
        });
        on("app.block.check", (p, f) -> new Reply().put("success", me(p).blocks.contains(num(p, "blocked_id"))));
        on("app.visitor.getVisitors", (p, f) -> {
            User u = me(p);
            List<Map.Entry<Long, LocalDateTime>> all = new ArrayList<>(u.visitors.entrySet());
            Collections.reverse(all);
            List<Object> rows = new ArrayList<>();
            for (Map.Entry<Long, LocalDateTime> e : page(all, p)) {
                Map<String, Object> row = brief(users.get(e.getKey()), u);
                row.put("visited", e.getValue().format(DATE_TIME));
                rows.add(row);
            }
            return new Reply().put("visitors", rows).put("visitors_count", u.visitors.size());
        });
        on("app.news.getFeed", (p, f) -> {
            User u = me(p);
            List<News> all = news.stream().filter(n -> n.userId == u.id).collect(Collectors.toList());
            Collections.reverse(all);
            List<Object> rows = new ArrayList<>();
            for (News n : page(all, p)) {
                User i = users.get(n.initiatorId);
                rows.add(obj("id", n.id, "user_id", n.userId, "initiator_id", n.initiatorId, "type", n.type, "text", n.text,
                        "created_at", n.createdAt, "initiator_nickname", i.nickname,
                        "image_url", i.picture == null ? pictureUrl(PLACEHOLDER) : i.picture,
                        "private_chat_thread_id", n.threadId, "is_viewed", flag(n.viewed), "initiator_is_deleted", flag(i.deleted)));
                n.viewed = true;
            }
            return new Reply().put("news", rows);
        });
        on("app.news.delete", (p, f) -> {
            User u = me(p);
            List<Long> ids = ids(p, "news_ids");
            if (ids.isEmpty()) throw fail(9002, "Angabe fehlt: news_ids");
            news.removeIf(n -> n.userId == u.id && ids.contains(n.id));
            return new Reply().put("success", true);
        });
        on("app.news.winkUser", (p, f) -> {
            User u = me(p);
            User o = other(u, need(p, "receiver_id"));
            if (o.blocks.contains(u.id)) throw fail(9006, "Dieser Nutzer möchte keinen Kontakt.");
            addNews(o, u, "new_wink_message", "hat dir zugezwinkert.", null);
            return new Reply().put("success", true).put("balance", u.balance);
        });

        // ---- public chat
        on("app.chat.page.getChatPages", (p, f) -> {
            int limit = intOr(p, "limit", 40);
            long since = System.currentTimeMillis() - 10 * 60 * 1000L;
            List<Object> rows = new ArrayList<>();
            for (ChatPage cp : chatPages.values()) {
                if (rows.size() >= limit) break;
                long active = cp.lines.stream().filter(l -> l.time > since).map(l -> l.userId).distinct().count();
                rows.add(obj("activity_index", (int) active, "name", cp.name, "number", cp.number, "grade", cp.grade,
                        "digital_only", flag(cp.number > 900)));
            }
            return new Reply().put("chat_pages", rows);
        });
        on("app.chat.message.getChatMessages", (p, f) -> {
            ChatPage cp = chatPage(p);
            User u = optMe(p);
            Map<String, Object> lines = new LinkedHashMap<>();
            for (ChatLine l : cp.lines.subList(Math.max(0, cp.lines.size() - 50), cp.lines.size())) {
                lines.put(String.format("%012d", l.id), obj("id", l.id, "nickname", l.nickname, "text", l.text,
                        "color_nickname", l.colorNickname, "color_text", l.colorText));
            }
            return sendState(new Reply().put("chat_messages", lines).put("interval", 5), u);
        });
        on("app.chat.message.create", (p, f) -> {
            User u = me(p);
            ChatPage cp = chatPage(p);
            String text = need(p, "text");
            boolean coloured = colorChar != null && text.contains(colorChar);
            boolean tel = telChar != null && text.contains(telChar);
            if (coloured) text = text.replace(colorChar, "");
            text = html(text.trim());
            if (tel) {
                if (u.isDummyMsisdn()) throw fail(9007, "Bitte bestätige zuerst deine Handynummer.");
                text = text.replace(telChar, u.msisdn);
            }
            if (text.isEmpty()) throw fail(9002, "Bitte gib eine Nachricht ein.");
            if (text.length() > 160) throw fail(9004, "Die Nachricht darf höchstens 160 Zeichen lang sein.");
            // As the app's cost label: every feature must be allowed, the dearest one is charged.
            String dearest = "user_action_message_write";
            int total = check(u, dearest);
            for (String a : new String[]{coloured ? "user_action_message_coloured" : null, tel ? "user_action_message_tel" : null}) {
                if (a != null && check(u, a) > total) {
                    total = check(u, a);
                    dearest = a;
                }
            }
            charge(u, dearest);
            chatLine(cp.number, u, text, coloured ? 1 : 0);
            return sendState(new Reply().put("balance", u.balance), u);
        });

        // ---- private chat
        on("app.private.message.getThreads", (p, f) -> {
            User u = me(p);
            int limit = intOr(p, "limit", 10000);
            List<PmThread> mine = threads.values().stream().filter(t -> (t.a == u.id || t.b == u.id) && !t.closedBy(u.id))
                    .sorted(Comparator.comparingLong((PmThread t) -> lastPmId(t)).reversed()).limit(limit).collect(Collectors.toList());
            List<Object> rows = new ArrayList<>();
            for (PmThread t : mine) {
                rows.add(obj("id", t.id, "partner", partner(users.get(t.partner(u.id)), u), "user_closed", flag(t.closedBy(u.id)),
                        "partner_closed", flag(t.closedBy(t.partner(u.id))), "count_unread_messages", unread(t, u)));
            }
            return new Reply().put("threads", rows).put("interval", 10);
        });
        on("app.private.message.getMessages", (p, f) -> {
            User u = me(p);
            PmThread t = thread(u, p);
            long since = "last_read".equals(str(p, "status")) ? t.lastRead(u.id) : 0;
            List<Object> rows = new ArrayList<>();
            for (Pm m : pms) {
                if (m.threadId == t.id && m.id > since) {
                    rows.add(pmJson(m, u));
                    if (m.senderId != u.id) t.setLastRead(u.id, m.id);
                }
            }
            return new Reply().put("privateMessages", rows).put("partner", partner(users.get(t.partner(u.id)), u)).put("interval", 5);
        });
        on("app.private.message.startChat", (p, f) -> {
            User u = me(p);
            User o;
            if (str(p, "receiver_id") != null) {
                o = other(u, str(p, "receiver_id"));
            } else {
                o = byNickname(need(p, "receiver_nickname"));
                if (o == null || o.deleted) throw fail(1001, "Diesen Nickname gibt es nicht.");
                if (o.id == u.id) throw fail(9003, "Du kannst dir nicht selbst schreiben.");
            }
            String text = message(p);
            checkContact(u, o);
            check(u, "user_action_private_message_write");
            PmThread t = threads.values().stream().filter(x -> (x.a == u.id && x.b == o.id) || (x.a == o.id && x.b == u.id))
                    .findFirst().orElse(null);
            boolean fresh = t == null || t.closedBy(o.id) || t.closedBy(u.id);
            if (t == null) {
                t = new PmThread(next(), u.id, o.id);
                threads.put(t.id, t);
            }
            t.closedA = t.closedB = false;
            charge(u, "user_action_private_message_write");
            Pm m = new Pm(next(), t.id, u.id, text);
            pms.add(m);
            if (fresh) addNews(o, u, "new_private_message", "hat dir eine Nachricht geschrieben.", t.id);
            return new Reply().put("private_message", pmJson(m, u)).put("balance", u.balance);
        });
        on("app.private.message.writeMessage", (p, f) -> {
            User u = me(p);
            PmThread t = thread(u, p);
            User o = users.get(t.partner(u.id));
            String text = message(p);
            if (o.deleted) throw fail(1001, "Dieses Profil existiert nicht mehr.");
            if (t.closedBy(o.id)) throw fail(9008, o.nickname + " hat den Chat verlassen.");
            if (t.closedBy(u.id)) throw fail(9008, "Du hast diesen Chat verlassen.");
            checkContact(u, o);
            check(u, "user_action_private_message_write");
            charge(u, "user_action_private_message_write");
            Pm m = new Pm(next(), t.id, u.id, text);
            pms.add(m);
            return new Reply().put("private_message", pmJson(m, u)).put("balance", u.balance);
        });
        on("app.private.message.closeThread", (p, f) -> {
            User u = me(p);
            List<Long> ids = ids(p, "thread_id");
            if (ids.isEmpty()) throw fail(9002, "Angabe fehlt: thread_id");
            for (long id : ids) {
                PmThread t = threads.get(id);
                if (t == null || (t.a != u.id && t.b != u.id)) throw fail(9009, "Diesen Chat gibt es nicht.");
            }
            for (long id : ids) {
                threads.get(id).setClosed(u.id, true);
            }
            return new Reply().put("success", true);
        });
        on("app.user.getNicknames", (p, f) -> {
            String name = need(p, "name").toLowerCase(Locale.ROOT);
            Comparator<User> byName = Comparator.comparing(x -> x.nickname.toLowerCase(Locale.ROOT));
            if ("desc".equals(str(p, "sort_direction"))) byName = byName.reversed();
            return new Reply().put("users", users.values().stream()
                    .filter(x -> !x.deleted && !x.blocked && x.nickname.toLowerCase(Locale.ROOT).startsWith(name))
                    .sorted(byName).limit(PAGE_SIZE).map(x -> brief(x, null)).collect(Collectors.toList()));
        });

        // ---- presents
        on("app.present.getPresents", (p, f) -> new Reply().put("presents", presents.values().stream()
                .limit(intOr(p, "limit", 10000)).map(pr -> presentJson(pr, pr.coins)).collect(Collectors.toList())));
        on("app.user.present.create", (p, f) -> {
            User u = me(p);
            User o = other(u, need(p, "receiver_id"));
            if (o.blocks.contains(u.id)) throw fail(9006, "Dieser Nutzer möchte keinen Kontakt.");
            List<Long> ids = ids(p, "present_ids");
            List<String> values = list(p, "coins_values");
            if (ids.isEmpty() || ids.size() != values.size()) throw fail(9002, "Bitte wähle ein Geschenk aus.");
            List<Present> chosen = new ArrayList<>();
            List<Integer> coins = new ArrayList<>();
            int sum = 0;
            for (int i = 0; i < ids.size(); i++) {
                int value;
                try {
                    value = Integer.parseInt(values.get(i));
                } catch (NumberFormatException e) {
                    throw fail(9004, "Ungültige Angabe: coins_values");
                }
                Present pr = ids.get(i) == COIN_PRESENT_ID
                        ? new Present(COIN_PRESENT_ID, "Coins", "coins", value + " Coins", "schenkt %s " + value + " Coins", value)
                        : presents.get(ids.get(i));
                if (pr == null || value <= 0 || (pr.id != COIN_PRESENT_ID && value != pr.coins)) {
                    throw fail(9004, "Dieses Geschenk gibt es nicht.");
                }
                chosen.add(pr);
                coins.add(value);
                sum += value;
            }
            int c = cost(u, "user_action_user_present");
            if (c < 0) throw fail(6000, "Das ist mit deinem Tarif nicht möglich.");
            boolean free = prices.get("user_action_user_present").status(u.flat) == 3;
            if (!free && sum > u.balance) throw fail(6001, "Du hast nicht genügend Coins.");
            if (!free) pay(u, sum, "Geschenk an " + o.nickname);
            ChatPage cp = chatPages.get(intOr(p, "chat_page_number", 0));
            for (int i = 0; i < chosen.size(); i++) {
                Present pr = chosen.get(i);
                userPresents.add(new UserPresent(next(), o.id, u.id, pr, coins.get(i)));
                if (pr.id == COIN_PRESENT_ID) credit(o, coins.get(i), "Coins geschenkt von " + u.nickname);
                addNews(o, u, "new_present", "hat dir ein Geschenk geschickt: " + html(pr.name), null);
                if (cp != null) chatLine(cp.number, u, html(String.format(pr.chatText, o.nickname)), 0);
            }
            return new Reply().put("success", true).put("balance", u.balance);
        });
        on("app.user.present.getPresentsReceived", (p, f) -> {
            User u = me(p);
            List<UserPresent> all = userPresents.stream().filter(x -> x.receiverId == u.id).collect(Collectors.toList());
            Collections.reverse(all);
            List<Object> rows = new ArrayList<>();
            for (UserPresent x : page(all, p)) {
                User s = users.get(x.senderId);
                rows.add(obj("id", x.id, "receiver_id", x.receiverId, "sender_id", x.senderId, "present_id", x.present.id,
                        "coins", x.coins, "is_viewed", flag(x.viewed), "created_at", x.createdAt, "sender_nickname", s.nickname,
                        "present", presentJson(x.present, x.coins), "sender_is_deleted", flag(s.deleted)));
                x.viewed = true;
            }
            return new Reply().put("user_presents", rows);
        });
        on("app.user.present.delete", (p, f) -> {
            User u = me(p);
            List<Long> ids = ids(p, "user_present_ids");
            if (ids.isEmpty()) throw fail(9002, "Angabe fehlt: user_present_ids");
            userPresents.removeIf(x -> x.receiverId == u.id && ids.contains(x.id));
            return new Reply().put("success", true);
        });

        // ---- search
        on("app.search.getUsers", (p, f) -> {
            User u = optMe(p);
            String sex = str(p, "sex");
            String nickname = str(p, "nickname");
            int ageFrom = intOr(p, "age_from", -1), ageTill = intOr(p, "age_till", -1);
            String zipcode = str(p, "zipcode");
            List<String> intentions = list(p, "intention");
            boolean online = "1".equals(str(p, "user_reachable")), picture = "1".equals(str(p, "user_picture"));
            List<User> found = new ArrayList<>();
            for (User x : users.values()) {
                Integer age = x.age();
                if (x.deleted || x.blocked || (u != null && (x.id == u.id || u.blocks.contains(x.id) || x.blocks.contains(u.id)))) continue;
                if (("m".equals(sex) || "w".equals(sex)) && !sex.equals(x.sex)) continue;
                if (nickname != null && !nickname.isEmpty() && !x.nickname.toLowerCase(Locale.ROOT).contains(nickname.toLowerCase(Locale.ROOT))) continue;
                if (ageFrom > 0 && (age == null || age < ageFrom)) continue;
                if (ageTill > 0 && (age == null || age > ageTill)) continue;
                if (zipcode != null && !zipcode.isEmpty() && !zipcode.equals("-1") && !x.zipcode.startsWith(zipcode)) continue;
                if (!intentions.isEmpty() && Collections.disjoint(intentions, x.intention)) continue;
                if (online && !x.isOnline()) continue;
                if (picture && x.picture == null) continue;
                found.add(x);
            }
            String sort = str(p, "sort");
            Comparator<User> order;
            if ("nickname".equals(sort)) {
                order = Comparator.comparing(x -> x.nickname.toLowerCase(Locale.ROOT));
            } else if ("zipcode".equals(sort)) {
                order = Comparator.comparing(x -> "-1".equals(x.zipcode) ? "keine Angabe" : x.zipcode);
            } else if ("age".equals(sort)) {
                order = Comparator.comparing(x -> x.age() == null ? Integer.MAX_VALUE : x.age());
            } else {
                order = Comparator.comparing((User x) -> !x.isOnline()).thenComparing(x -> -x.lastSeen).thenComparing(x -> -x.id);
            }
            if (sort != null && "desc".equals(str(p, "sort_direction"))) order = order.reversed();
            found.sort(order);
            List<Object> rows = new ArrayList<>();
            for (User x : page(found, p)) {
                Map<String, Object> row = brief(x, u);
                if ("-1".equals(x.zipcode)) row.put("zipcode", "keine Angabe");
                rows.add(row);
            }
            return new Reply().put("users", rows).put("total_count", found.size());
        });

        // ---- money
        on("app.system.flatMapping", (p, f) -> {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Price> e : prices.entrySet()) {
                Price pr = e.getValue();
                map.put(e.getKey(), obj("Basic", pr.status[0], "FlatS", pr.status[1], "FlatM", pr.status[2], "FlatL", pr.status[3],
                        "staticcost", pr.cost, "imagefree", pictureUrl(PLACEHOLDER)));
            }
            return new Reply().put("flat_mapping", map);
        });
        on("app.payment.package.getPaymentPackages", (p, f) -> {
            me(p);
            List<Object> rows = new ArrayList<>();
            for (Package pk : packages.values()) {
                if (pk.flat == null) {
                    rows.add(obj("id", pk.id, "name", pk.name, "description", pk.offerCoins() + " Coins für " + euro(pk.amount) + " €",
                            "pay_product_id", pk.productId, "mobile_pay_product_id", pk.productId, "type", pk.type,
                            "coins", pk.offerCoins(), "amount", pk.amount, "cents_coins", euro(pk.amount * 100 / pk.offerCoins()),
                            "special", flag(pk.specialCoins > 0), "regular_coins", pk.coins, "regular_cents_coins", euro(pk.amount * 100 / pk.coins),
                            "image_url", pictureUrl(PLACEHOLDER), "show", 1, "active", 1));
                }
            }
            Package special = packages.values().stream().filter(x -> x.specialCoins > 0).findFirst().orElse(null);
            Reply r = new Reply().put("payment_packages", rows).put("is_special", special != null);
            return special == null ? r : r.put("special_caption", special.specialCaption).put("special_text", special.specialText)
                    .put("special_image_url", pictureUrl(PLACEHOLDER));
        });
        on("app.payment.package.getFlatratePackages", (p, f) -> {
            User u = me(p);
            int rank = FLATS.indexOf(u.flat);
            String origin = str(p, "origin");
            Integer focus = -1;
            List<Object> rows = new ArrayList<>();
            for (Package pk : packages.values()) {
                if (pk.flat == null) continue;
                int r = FLATS.indexOf(pk.flat);
                boolean booked = r == 0 ? rank == 0 : Long.valueOf(pk.id).equals(u.flatPackageId);
                boolean bookable = r > rank;
                if (focus == -1 && origin != null && prices.containsKey(origin) && r > 0 && bookable
                        && prices.get(origin).status(pk.flat) == 3 && "ticket".equals(pk.type) && pk.period == 1) {
                    focus = (int) pk.id;
                }
                Map<String, Object> row = obj("id", pk.id, "name", pk.name, "mobile_pay_product_id", pk.productId,
                        "pay_product_id", pk.productId, "type", pk.type, "period_in_month", pk.period, "flatrate_type", pk.flat,
                        "flatrate_type_origin", pk.flat, "coins", pk.coins, "amount", pk.amount, "show", 1,
                        "disabled", flag(!bookable), "booked", flag(booked), "feature_text", features(pk.flat),
                        "feature_text_extended", features(pk.flat),
                        "feature_text_details", "<p>" + html(pk.name) + ": " + euro(pk.amount) + " € oder " + pk.coins + " Coins, Laufzeit "
                                + pk.period + (pk.period == 1 ? " Monat" : " Monate") + ("subscription".equals(pk.type) ? ", verlängert sich monatlich" : "") + ".</p>",
                        "flat_info_text1", pk.period == 3 ? "3 Monate" : "subscription".equals(pk.type) ? "Monatsabo" : "1 Monat",
                        "flat_info_text2", euro(pk.amount) + " €", "is_ticket_upgrade", flag("ticket".equals(pk.type) && r > 0));
                if (!bookable) row.put("disabled_text", booked ? "Bereits gebucht" : "Nicht buchbar");
                if (pk.period == 3) {
                    Package one = packages.values().stream().filter(x -> pk.flat.equals(x.flat) && "ticket".equals(x.type) && x.period == 1)
                            .findFirst().orElse(pk);
                    row.put("save_euro", euro(one.amount * 3 - pk.amount));
                }
                rows.add(row);
            }
            return new Reply().put("payment_packages", rows).put("focus_flatrate_package_id", focus)
                    .put("dummy_msisdn", flag(u.isDummyMsisdn()));
        });
        on("app.flatrate.upgradeTicket", (p, f) -> {
            User u = me(p);
            Package pk = packages.get(num(p, "package_id"));
            if (pk == null || pk.flat == null || "Basic".equals(pk.flat) || !"ticket".equals(pk.type)) {
                throw fail(9010, "Dieses Paket gibt es nicht.");
            }
            if (FLATS.indexOf(pk.flat) <= FLATS.indexOf(u.flat)) throw fail(9010, "Dieser Tarif kann nicht gebucht werden.");
            if (pk.coins > u.balance) {
                Fail fl = fail(6001, "Du hast nicht genügend Coins.");
                fl.reply.action("Nicht genügend Coins", "Für " + pk.name + " brauchst du " + pk.coins + " Coins.", "Coins aufladen", "creditcharge");
                throw fl;
            }
            pay(u, pk.coins, "Upgrade auf " + pk.name);
            bookFlat(u, pk, "Coins");
            return new Reply().put("success", true);
        });
        on("app.flatrate.status", (p, f) -> {
            User u = me(p);
            if ("Basic".equals(u.flat)) throw fail(0, "flatrate_missing");
            Package pk = packages.get(u.flatPackageId);
            Reply r = new Reply().put("userflat", u.flat).put("userflat_status", u.flatCancelled == null ? "aktiv" : "gekündigt")
                    .put("userflat_price", euro(pk.amount)).put("userflat_provider", u.flatProvider)
                    .put("userflat_created_at", rtlDate(u.flatStart)).put("userflat_endtime", rtlDate(u.flatEnd))
                    .put("userflat_cancelled_at", rtlDate(u.flatCancelled));
            if ("subscription".equals(pk.type)) r.put("userflat_next_billing", rtlDate(u.flatEnd));
            return r;
        });
        on("app.transaction.getTransactions", (p, f) -> {
            User u = me(p);
            List<Transaction> all = transactions.stream().filter(t -> t.userId == u.id).collect(Collectors.toList());
            Collections.reverse(all);
            return new Reply().put("transactions", page(all, p).stream().map(t -> obj("datetime", t.datetime, "user_id", t.userId,
                    "coins", t.coins, "balance", t.balance, "text", t.text)).collect(Collectors.toList()));
        });
        on("app.payment.transaction.create", (p, f) -> {
            User u = me(p);
            Package pk = packages.get(num(p, "package_id"));
            String providerTx = need(p, "provider_transaction_id");
            if (pk == null) throw fail(9010, "Dieses Paket gibt es nicht.");
            Reply r = new Reply();
            if (providerTransactions.add(providerTx)) {
                if (pk.flat == null) {
                    credit(u, pk.offerCoins(), pk.name + " gekauft");
                    r.action("Vielen Dank", pk.offerCoins() + " Coins wurden deinem Konto gutgeschrieben.", "OK", "cancel");
                } else {
                    bookFlat(u, pk, "Google Play");
                    r.action("Vielen Dank", "Du hast " + pk.name + " gebucht.", "OK", "cancel");
                }
            }
            return r.put("balance", u.balance);
        });

        // ---- push and location
        on("app.push.notification.registerDevice", (p, f) -> {
            User u = me(p);
            u.pushTokens.add(need(p, "token"));
            return new Reply().put("success", true);
        });
        on("app.push.notification.getSettings", (p, f) -> new Reply().put("settings", new LinkedHashMap<>(me(p).push)));
        on("app.push.notification.setSettings", (p, f) -> {
            User u = me(p);
            Map<String, Integer> changes = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : p.entrySet()) {
                String k = e.getKey();
                if (k.startsWith("settings[") && k.endsWith("]")) {
                    String key = k.substring(9, k.length() - 1);
                    if (!PUSH_KEYS.contains(key)) throw fail(9004, "Unbekannte Einstellung: " + key);
                    changes.put(key, "0".equals(e.getValue()) ? 0 : 1);
                }
            }
            if (changes.isEmpty()) throw fail(9002, "Angabe fehlt: settings");
            u.push.putAll(changes);
            return new Reply().put("success", true);
        });
        on("app.user.setLocation", (p, f) -> {
            User u = me(p);
            String lat = need(p, "lat"), lon = need(p, "lon");
            try {
                Double.parseDouble(lat);
                Double.parseDouble(lon);
            } catch (NumberFormatException e) {
                throw fail(9004, "Ungültige Position.");
            }
            u.lat = lat;
            u.lon = lon;
            return new Reply().put("success", true);
        });
    }

    // ---------------------------------------------------------------- helpers of the methods

    User optViewer(Map<String, String> p) {
        String id = str(p, "viewer_id");
        if (id == null || id.isEmpty() || id.equals("0")) return null;
        User v = userById(id);
        if (v == null || v.deleted) throw fail(1001, "Dieser Account existiert nicht mehr.");
        if (v.blocked) throw fail(1002, "Dieser Account wurde gesperrt.");
        v.lastSeen = System.currentTimeMillis();
        return v;
    }

    void changeEmail(User u, String email) {
        if (!validEmail(email)) throw fail(3000, "Bitte gib eine gültige E-Mail-Adresse an.");
        for (User x : users.values()) {
            if (x != u && !x.deleted && email.equalsIgnoreCase(x.email)) throw fail(3000, "Diese E-Mail-Adresse ist bereits registriert.");
        }
        u.email = email;
        u.emailVerified = false;
    }

    static String intOrCode(String zipcode) {
        return zipcode == null || zipcode.isEmpty() ? "-1" : zipcode;
    }

    /** A plain grey square (JPEG). */
    static byte[] placeholder() {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(0, 0, 64, 64);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    String store(byte[] data) {
        if (data == null || data.length == 0) throw fail(9002, "Das Bild fehlt.");
        String name = next() + ".jpg";
        files.put(name, data);
        return pictureUrl(name);
    }

    /** The URL under which the server serves a picture of {@link #files}. */
    String pictureUrl(String name) {
        return baseUrl + "/pictures/" + name;
    }

    ChatPage chatPage(Map<String, String> p) {
        ChatPage cp = chatPages.get((int) num(p, "page_number"));
        if (cp == null) throw fail(9011, "Diesen Chatraum gibt es nicht.");
        return cp;
    }

    Reply sendState(Reply r, User u) {
        int c = u == null ? -1 : cost(u, "user_action_message_write");
        boolean enabled = u != null && c >= 0 && c <= u.balance;
        r.put("send_enabled", flag(enabled));
        if (!enabled) r.put("send_caption", u == null ? "Anmelden" : c < 0 ? "Nicht möglich" : "Coins aufladen");
        return r;
    }

    long lastPmId(PmThread t) {
        long last = 0;
        for (Pm m : pms) {
            if (m.threadId == t.id) last = m.id;
        }
        return last;
    }

    PmThread thread(User u, Map<String, String> p) {
        PmThread t = threads.get(num(p, "thread_id"));
        if (t == null || (t.a != u.id && t.b != u.id)) throw fail(9009, "Diesen Chat gibt es nicht.");
        return t;
    }

    static String message(Map<String, String> p) {
        String text = str(p, "message");
        if (text == null || text.isEmpty()) throw fail(9002, "Bitte gib eine Nachricht ein.");
        if (text.length() > 1000) throw fail(9004, "Die Nachricht ist zu lang.");
        return text;
    }

    void checkContact(User u, User o) {
        if (u.blocks.contains(o.id)) throw fail(9006, "Du hast diesen Nutzer blockiert.");
        if (o.blocks.contains(u.id)) throw fail(9006, "Dieser Nutzer möchte keinen Kontakt.");
        if (!o.allowOneToOne) throw fail(9006, o.nickname + " möchte keine privaten Nachrichten.");
    }

    void bookFlat(User u, Package pk, String provider) {
        u.flat = pk.flat;
        u.flatPackageId = pk.id;
        u.flatProvider = provider;
        u.flatStart = LocalDateTime.now();
        u.flatEnd = u.flatStart.plusMonths(pk.period);
        u.flatCancelled = null;
    }

    static String euro(int cents) {
        return String.format(Locale.GERMANY, "%d,%02d", cents / 100, cents % 100);
    }

    /** The feature list of a flat, computed from the price list. */
    String features(String flat) {
        StringBuilder sb = new StringBuilder("<ul>");
        for (Price pr : prices.values()) {
            int status = pr.status(flat);
            String cls = status == 3 ? "greencheck" : status == -1 ? "redx" : status == 2 ? "yellowcheck" : "coin1";
            String what = status == 3 ? "inklusive" : status == -1 ? "nicht möglich" : pr.cost == 0 ? "Wert in Coins" : pr.cost + " Coins";
            sb.append("<li class = \"").append(cls).append("\">").append(html(pr.label)).append(": ").append(what).append("</li>");
        }
        return sb.append("</ul>").toString();
    }
}
