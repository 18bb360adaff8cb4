/*
 * Signs a user in to an HTTP auth server, keeps the resulting bearer token in a session file under
 * the Fabric config directory, and holds the last fetched profile and admin lists in volatile
 * fields that UI code reads through the getters. Every network call runs as a task on one daemon
 * worker thread, so requests run one after another. Most actions set a busy flag (loading or
 * loadingAdmin), drop the call if that flag is already set, and clear it before passing a result
 * string (null on success) to the callback through call. Login, registration and profile refresh
 * first call ensureAuthServer. That method pings /health, tries a discovery lookup, and may launch
 * a local node process. Server replies are parsed leniently into Profile, AdminUser, Order,
 * Subscription and License objects, and missing or null fields become empty strings, zeros or
 * defaults.
 */
package com.drabeno;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

/**
 * Вход по логину/паролю в auth-сервер панели.
 * Токен хранится локально, профиль подгружается с сервера.
 * Все сетевые вызовы — в своём потоке, колбэки приходят в игровой поток.
 */
public class AuthApi {

    /**
     * One subscription entry as filled by parseSubs; a field absent from the server's entry keeps
     * the default shown here.
     */
    public static class Subscription {
        public String plan = "";
        public long startedAt = 0;
        public long expiresAt = 0;
        public boolean active = false;
        public boolean forever = false;
        public int bots = 0;
        /** Кто выдал. */
        public String by = "";
    }

    /** Выданный лицензионный слот на сервер. */
    public static class License {
        public String id = "";
        public String server = "";
        public String serverTitle = "";
        /**
         * Stays 25565 only when the server's entry has no port key; a present but null or
         * non-numeric port goes through num and becomes 0.
         */
        public int port = 25565;
        public int bots = 0;
        public long expiresAt = 0;
        public boolean active = false;
        public String source = "";
    }

    /** Заказ лицензии, видимый в админке. */
    public static class Order {
        public String id = "";
        public String status = "";
        public String username = "";
        public String hwid = "";
        /**
         * Read from the order's tgUsername key, unlike the nested telegram object that tgName
         * reads for profiles and admin users.
         */
        public String tg = "";
        public String server = "";
        public String serverTitle = "";
        public int bots = 0;
        public int days = 0;
        /** Оплачено звёздами. */
        public int stars = 0;
        /** Время оплаты. */
        public long paidAt = 0;
        public String plan = "";
        public boolean forever = false;
        public boolean licenseActive = false;
    }

    /**
     * Snapshot of the signed-in account. A fresh Profile (authenticated false, empty lists) stands
     * for the signed-out or unreachable state. parseProfile builds a new instance on each
     * successful reply instead of changing the old one.
     */
    public static class Profile {
        public boolean authenticated = false;
        public boolean online = false;
        /**
         * Set only by refreshSync when its request throws; ordinary server-side errors go to the
         * callback and leave this null.
         */
        public String error = null;
        public String username = "";
        public String uid = "";
        public String hwid = "";
        /** Дата регистрации. */
        public long createdAt = 0;
        public boolean admin = false;
        public List<Subscription> subscriptions = new ArrayList<>();
        /** Лицензии на серверы. */
        public List<License> licenses = new ArrayList<>();
        /** Лимит автоботов; -1, если сервер его не прислал. */
        public int botLimit = -1;
        /** Привязанный Telegram: "@username" или id, "" если не привязан. */
        public String telegram = "";

        /**
         * True as soon as any entry has active set; the flag is taken from the server as is, and
         * expiresAt is not compared with the clock here.
         */
        public boolean hasActive() {
            for (Subscription s : subscriptions) {
                if (s.active)
                    return true;
            }
            return false;
        }

        /** Активная подписка с самым поздним сроком окончания. */
        public Subscription bestActive() {
            // Keeps the active entry with the largest expiresAt. With active entries expiring at
            // 100 and 200, the 200 one wins. On a tie the earlier entry stays because the
            // comparison is strict. Returns null when none is active, so callers must check.
            Subscription best = null;
            for (Subscription s : subscriptions) {
                if (s.active && (best == null || s.expiresAt > best.expiresAt))
                    best = s;
            }
            return best;
        }
    }

    /** Пользователь панели в админке. */
    public static class AdminUser {
        public String username = "";
        public String uid = "";
        public String hwid = "";
        public long createdAt = 0;
        public boolean admin = false;
        public boolean active = false;
        public boolean banned = false;
        /** Лимит автоботов. */
        public int botLimit = 0;
        public long lastSeen = 0;
        /** Всего потрачено звёзд. */
        public int starsSpent = 0;
        /** Привязанный Telegram: "@ник" или id, "" — не привязан. */
        public String telegram = "";
        public List<Subscription> subscriptions = new ArrayList<>();
        /** Выданные лицензии пользователя (серверные слоты). */
        public List<License> licenses = new ArrayList<>();
    }

    /**
     * Connection attempts give up after 1.5 seconds; each request also sets its own overall
     * timeout: 8 s for API calls, 1.2 s for the health ping.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(1500)).build();
    /**
     * Single worker thread: tasks run one at a time in submission order, so a slow
     * ensureAuthServer delays every request queued behind it.
     */
    private final ExecutorService executor;

    /**
     * Null means signed out. Written by authRequest, loadToken and logoutLocal, read by the worker
     * for the Authorization header and by UI code through hasSession; volatile makes a write on
     * one thread visible on the others.
     */
    private volatile String token = null;
    private volatile Profile profile = new Profile();
    /**
     * Busy flag for login, registration, profile refresh and key activation; a call made while it
     * is true is dropped and its callback never runs.
     */
    private volatile boolean loading = false;
    /**
     * Busy flag for admin actions except refreshAdminOrders, with the same drop-while-busy rule.
     */
    private volatile boolean loadingAdmin = false;
    /**
     * Replaced with a whole new list on each successful fetch and never edited in place, so a
     * reader holding the old list keeps a consistent view while a refresh runs.
     */
    private volatile List<AdminUser> adminUsers = new ArrayList<>();
    private volatile List<Order> adminOrders = new ArrayList<>();

    private volatile boolean launching = false;
    /**
     * Touched only inside launchAuth, which runs on the worker thread; together with launching it
     * spaces out launch attempts.
     */
    private long lastLaunchAttempt = 0;

    public AuthApi() {
        // Daemon thread, so a pending or blocked request does not keep the JVM alive on exit.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "BotPanel-Auth");
            t.setDaemon(true);
            return t;
        });
        // Reads a saved token synchronously, so hasSession is already accurate right after
        // construction, before start runs.
        loadToken();
    }

    /** Поднимает auth-сервер и подтягивает профиль. */
    public void start() {
        // Runs on the worker so the blocking ping and possible server launch never stall the
        // caller; the profile is fetched only if a token was loaded.
        executor.submit(() -> {
            ensureAuthServer();
            if (token != null)
                refreshSync();
        });
    }

    public boolean hasSession() {
        return token != null;
    }

    public Profile getProfile() {
        return profile;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoadingAdmin() {
        return loadingAdmin;
    }

    public List<AdminUser> getAdminUsers() {
        return adminUsers;
    }

    public List<Order> getAdminOrders() {
        return adminOrders;
    }

    public boolean isAuthenticated() {
        // Needs both a token and a profile marked authenticated by a successful reply; after a
        // network failure in refreshSync the token remains while this returns false.
        return token != null && profile.authenticated;
    }

    // ── вход / регистрация ────────────────────────────────────────────────────

    public void register(String username, String password, Consumer<String> callback) {
        authRequest("/api/register", username, password, callback);
    }

    public void login(String username, String password, Consumer<String> callback) {
        authRequest("/api/login", username, password, callback);
    }

    /**
     * Shared body of login and register. It posts username, password and the HardwareId value. On
     * success it stores the token, writes it to disk, and takes the profile from the same reply,
     * so no second profile request is made.
     */
    private void authRequest(String path, String username, String password, Consumer<String> callback) {
        // The flag is checked and set before the task is queued, so a second click while the first
        // request is still waiting is ignored.
        if (loading)
            return;
        loading = true;
        executor.submit(() -> {
            String err;
            try {
                ensureAuthServer();
                JsonObject body = new JsonObject();
                body.addProperty("username", username);
                body.addProperty("password", password);
                body.addProperty("hwid", HardwareId.get());
                HttpResponse<String> r = send(path, body);
                JsonObject o = parse(r.body());
                // Success needs both HTTP 200 and a true ok field; a 200 with ok missing or false
                // still goes through errorOf.
                if (r.statusCode() == 200 && bool(o, "ok")) {
                    token = str(o, "token");
                    saveToken();
                    profile = parseProfile(o);
                    err = null;
                } else {
                    err = errorOf(o, r.statusCode());
                }
            } catch (Exception e) {
                err = friendly(e);
            }
            // Cleared before call, so code run by the callback already sees the flag false and can
            // start another request.
            loading = false;
            call(callback, err);
        });
    }

    public void refreshProfile(Consumer<String> callback) {
        if (loading)
            return;
        loading = true;
        executor.submit(() -> {
            String err = refreshSync();
            loading = false;
            call(callback, err);
        });
    }

    /** Возвращает null при успехе, иначе текст ошибки. */
    private String refreshSync() {
        // Without a token the profile is reset to the empty signed-out state and a message is
        // returned.
        if (token == null) {
            profile = new Profile();
            return "нет входа";
        }
        try {
            ensureAuthServer();
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base() + "/api/profile"))
                    .timeout(Duration.ofSeconds(8))
                    .header("Accept", "application/json")
                    .header("Authorization", "Bearer " + token).GET();
            HttpResponse<String> r = http.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            JsonObject o = parse(r.body());
            if (r.statusCode() == 200 && bool(o, "ok")) {
                profile = parseProfile(o);
                return null;
            }
            // A 401 means the stored token was rejected. logoutLocal clears it, resets the profile
            // and deletes the session file, so the next start does not send it again.
            if (r.statusCode() == 401) {
                logoutLocal();
                return "сессия истекла, войди заново";
            }
            // Other non-success replies leave the current profile as it was and only return the
            // message.
            return errorOf(o, r.statusCode());
        } catch (Exception e) {
            // On a network failure the profile is replaced with one that is not authenticated but
            // carries the error text for the UI; the token is kept for a later attempt.
            Profile p = new Profile();
            p.error = friendly(e);
            profile = p;
            return p.error;
        }
    }

    /** Активация ключа подписки. */
    public void activate(String key, Consumer<String> callback) {
        if (loading)
            return;
        loading = true;
        executor.submit(() -> {
            String err;
            try {
                JsonObject body = new JsonObject();
                body.addProperty("key", key == null ? "" : key.trim());
                HttpResponse<String> r = send("/api/activate", body);
                JsonObject o = parse(r.body());
                if (r.statusCode() == 200 && bool(o, "ok")) {
                    profile = parseProfile(o);
                    err = null;
                } else {
                    err = errorOf(o, r.statusCode());
                }
            } catch (Exception e) {
                err = friendly(e);
            }
            loading = false;
            call(callback, err);
        });
    }

    /**
     * Local only: no request is sent; the token, profile and session file are cleared.
     */
    public void logout() {
        logoutLocal();
    }

    // ── админка ───────────────────────────────────────────────────────────────

    public void refreshAdminUsers(Consumer<String> callback) {
        if (loadingAdmin)
            return;
        loadingAdmin = true;
        executor.submit(() -> {
            String err;
            try {
                HttpResponse<String> r = get("/api/admin/users");
                JsonObject o = parse(r.body());
                if (r.statusCode() == 200 && bool(o, "ok")) {
                    adminUsers = parseAdminUsers(o);
                    err = null;
                } else {
                    err = errorOf(o, r.statusCode());
                }
            } catch (Exception e) {
                err = friendly(e);
            }
            loadingAdmin = false;
            call(callback, err);
        });
    }

    /** Создаёт ключи тарифа, возвращает их текстом. */
    public void adminCreateKeys(String plan, int days, int count, Consumer<String> callback) {
        if (loadingAdmin)
            return;
        loadingAdmin = true;
        executor.submit(() -> {
            String res;
            try {
                JsonObject body = new JsonObject();
                body.addProperty("plan", plan);
                body.addProperty("days", days);
                body.addProperty("count", count);
                HttpResponse<String> r = send("/api/admin/keys", body);
                JsonObject o = parse(r.body());
                if (r.statusCode() == 200 && bool(o, "ok")) {
                    StringBuilder sb = new StringBuilder();
                    if (o.has("keys") && o.get("keys").isJsonArray()) {
                        for (JsonElement el : o.getAsJsonArray("keys")) {
                            if (sb.length() > 0)
                                sb.append(", ");
                            // getAsString throws on an element that is an object or array; the
                            // catch below then turns the whole result into a "! " message.
                            sb.append(el.getAsString());
                        }
                    }
                    res = sb.length() == 0 ? "ключи созданы" : sb.toString();
                } else {
                    res = "! " + errorOf(o, r.statusCode());
                }
            } catch (Exception e) {
                res = "! " + friendly(e);
            }
            loadingAdmin = false;
            call(callback, res);
        });
    }

    public void adminResetHwid(String username, Consumer<String> callback) {
        // Routed through adminAction with plan null, so the body carries only username.
        adminAction("/api/admin/reset-hwid", username, null, 0, callback);
    }

    /** days ≤ 0 = бессрочно. */
    public void adminGrant(String username, String plan, int days, Consumer<String> callback) {
        JsonObject b = new JsonObject();
        b.addProperty("plan", plan);
        // The wire form of days differs by case: days 30 is sent as the number 30, while days 0 or
        // -1 is sent as the string "forever".
        if (days <= 0)
            b.addProperty("days", "forever");
        else
            b.addProperty("days", days);
        adminPost("/api/admin/grant", username, b, callback);
    }

    /** plan == null — запрос без поля plan. */
    public void adminRevoke(String username, String plan, Consumer<String> callback) {
        JsonObject b = new JsonObject();
        // adminPost adds username to this object later, so a null plan sends a body with username
        // alone.
        if (plan != null)
            b.addProperty("plan", plan);
        adminPost("/api/admin/revoke", username, b, callback);
    }

    public void adminBan(String username, boolean banned, Consumer<String> callback) {
        JsonObject b = new JsonObject();
        // One endpoint both bans and unbans, chosen by this boolean.
        b.addProperty("banned", banned);
        adminPost("/api/admin/ban", username, b, callback);
    }

    public void adminLicense(String username, String server, int bots, int days, Consumer<String> callback) {
        JsonObject b = new JsonObject();
        b.addProperty("server", server);
        b.addProperty("bots", bots);
        // days is sent as given; there is no "forever" mapping here, unlike adminGrant.
        b.addProperty("days", days);
        adminPost("/api/admin/license", username, b, callback);
    }

    // ── сигнализация оболочки (анти-чит) ─────────────────────────────────────

    private volatile long lastTamper = 0;

    /**
     * Сообщает серверу о вмешательстве в оболочку. Только после входа
     * и не чаще раза в 15 минут; ошибки отправки игнорируются.
     */
    public void reportTamper(String kind, String detail) {
        if (token == null)
            return;
        long now = System.currentTimeMillis();
        // The window is 15 * 60_000 = 900000 ms: a report at time t and another at t + 10 minutes
        // drops the second. The timestamp is set before sending, so a failed send still starts a
        // new window.
        if (now - lastTamper < 15 * 60_000L)
            return;
        lastTamper = now;
        executor.submit(() -> {
            try {
                JsonObject b = new JsonObject();
                b.addProperty("kind", kind);
                if (detail != null)
                    b.addProperty("detail", detail);
                send("/api/me/tamper", b);
            } catch (Exception ignored) {
            }
        });
    }

    // ── ордера на покупку доступа ────────────────────────────────────────────

    public void refreshAdminOrders(Consumer<String> callback) {
        // No busy flag is used here, so this can be queued alongside an admin action; the single
        // worker still runs them one after another.
        executor.submit(() -> {
            String err;
            try {
                HttpResponse<String> r = get("/api/admin/orders");
                JsonObject o = parse(r.body());
                if (r.statusCode() == 200 && bool(o, "ok")) {
                    List<Order> list = new ArrayList<>();
                    if (o.has("items") && o.get("items").isJsonArray()) {
                        for (JsonElement el : o.getAsJsonArray("items")) {
                            if (!el.isJsonObject())
                                continue;
                            JsonObject j = el.getAsJsonObject();
                            Order x = new Order();
                            x.id = str(j, "id");
                            x.status = str(j, "status");
                            x.username = str(j, "username");
                            x.hwid = str(j, "hwid");
                            x.tg = str(j, "tgUsername");
                            x.server = str(j, "server");
                            x.serverTitle = str(j, "serverTitle");
                            x.bots = num(j, "bots");
                            x.days = num(j, "days");
                            x.stars = j.has("starsPaid") && !j.get("starsPaid").isJsonNull()
                                    ? num(j, "starsPaid") : num(j, "stars");
                            x.paidAt = lng(j, "paidAt");
                            x.licenseActive = bool(j, "licenseActive");
                            x.plan = str(j, "plan");
                            x.forever = bool(j, "forever");
                            list.add(x);
                        }
                    }
                    // Published only after the whole list is built, in the same way as adminUsers.
                    adminOrders = list;
                    err = null;
                } else {
                    err = errorOf(o, r.statusCode());
                }
            } catch (Exception e) {
                err = friendly(e);
            }
            call(callback, err);
        });
    }

    /** POST на path с полем username + доп. поля, затем перечитать список. */
    private void adminPost(String path, String username, JsonObject body, Consumer<String> callback) {
        if (loadingAdmin)
            return;
        loadingAdmin = true;
        executor.submit(() -> {
            String err;
            try {
                body.addProperty("username", username);
                HttpResponse<String> r = send(path, body);
                JsonObject o = parse(r.body());
                if (r.statusCode() == 200 && bool(o, "ok")) {
                    err = null;
                    // Runs inside the same task, so the success callback fires only after the
                    // reload finishes or fails.
                    reloadAdminAfter(username);
                } else {
                    err = errorOf(o, r.statusCode());
                }
            } catch (Exception e) {
                err = friendly(e);
            }
            loadingAdmin = false;
            call(callback, err);
        });
    }

    /** После правки — перечитать список юзеров (и свой профиль, если правили себя). */
    private void reloadAdminAfter(String username) {
        try {
            HttpResponse<String> ur = get("/api/admin/users");
            JsonObject uo = parse(ur.body());
            if (ur.statusCode() == 200 && bool(uo, "ok"))
                adminUsers = parseAdminUsers(uo);
            if (username.equalsIgnoreCase(profile.username))
                refreshSync();
        } catch (Exception ignored) {
        }
    }

    /** Действие с одним юзером, затем перечитать список. */
    private void adminAction(String path, String username, String plan, int days, Consumer<String> callback) {
        if (loadingAdmin)
            return;
        loadingAdmin = true;
        executor.submit(() -> {
            String err;
            try {
                JsonObject body = new JsonObject();
                body.addProperty("username", username);
                if (plan != null) {
                    body.addProperty("plan", plan);
                    body.addProperty("days", days);
                }
                HttpResponse<String> r = send(path, body);
                JsonObject o = parse(r.body());
                if (r.statusCode() == 200 && bool(o, "ok")) {
                    err = null;
                    // перечитать: и список, и свой профиль (если правили себя)
                    try {
                        HttpResponse<String> ur = get("/api/admin/users");
                        JsonObject uo = parse(ur.body());
                        if (ur.statusCode() == 200 && bool(uo, "ok"))
                            adminUsers = parseAdminUsers(uo);
                        if (username.equalsIgnoreCase(profile.username))
                            refreshSync();
                    } catch (Exception ignored) {
                    }
                } else {
                    err = errorOf(o, r.statusCode());
                }
            } catch (Exception e) {
                err = friendly(e);
            }
            loadingAdmin = false;
            call(callback, err);
        });
    }

    /**
     * Builds a new list from the users array and skips elements that are not objects. createdAt,
     * admin and active are read with getAs calls directly. The remaining fields go through the
     * helpers that map null to a default.
     */
    private static List<AdminUser> parseAdminUsers(JsonObject o) {
        List<AdminUser> list = new ArrayList<>();
        if (o.has("users") && o.get("users").isJsonArray()) {
            for (JsonElement el : o.getAsJsonArray("users")) {
                if (!el.isJsonObject())
                    continue;
                JsonObject j = el.getAsJsonObject();
                AdminUser u = new AdminUser();
                u.username = str(j, "username");
                u.uid = str(j, "uid");
                u.hwid = str(j, "hwid");
                u.createdAt = j.has("createdAt") ? j.get("createdAt").getAsLong() : 0;
                u.admin = j.has("admin") && j.get("admin").getAsBoolean();
                u.active = j.has("active") && j.get("active").getAsBoolean();
                u.banned = bool(j, "banned");
                // A missing botLimit gives 0, and a null or non-numeric one also gives 0 through
                // num.
                u.botLimit = j.has("botLimit") ? num(j, "botLimit") : 0;
                u.lastSeen = lng(j, "lastSeen");
                u.starsSpent = num(j, "starsSpent");
                u.telegram = tgName(j);
                u.subscriptions = parseSubs(j);
                u.licenses = parseLicenses(j);
                list.add(u);
            }
        }
        return list;
    }

    /**
     * Clears memory first, then deletes the session file; a failed delete is ignored.
     */
    private void logoutLocal() {
        token = null;
        profile = new Profile();
        try {
            Files.deleteIfExists(sessionPath());
        } catch (Exception ignored) {
        }
    }

    // ── HTTP ──────────────────────────────────────────────────────────────────

    /** Адрес сервера, найденный через discovery; если задан, используется вместо authUrl. */
    private volatile String discovered = null;

    private String base() {
        if (discovered != null)
            return discovered;
        String url = BotPanelClient.API.getConfig().authUrl;
        if (url == null || url.isBlank())
            url = "http://127.0.0.1:8766";
        while (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        return url;
    }

    /** Тема и публичный ключ из первого подходящего karen-discovery.json. */
    private String[] discoveryKeys() {
        // Directories are checked in the order gameConfigDirs gives them. It returns topic and pub
        // from the first file that parses, has a non-empty topic and a pub of exactly 64
        // characters. Unreadable or malformed files are skipped like missing ones, and the result
        // is null when none qualifies.
        for (Path dir : BotPanelClient.gameConfigDirs()) {
            Path p = dir.resolve("karen-discovery.json");
            try {
                if (!Files.isRegularFile(p))
                    continue;
                JsonObject o = JsonParser.parseString(Files.readString(p, StandardCharsets.UTF_8)).getAsJsonObject();
                String topic = str(o, "topic");
                String pub = str(o, "pub");
                if (topic.isEmpty() || pub.length() != 64)
                    continue;
                return new String[] { topic, pub };
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /** Ищет адрес сервера через KarenDiscovery и запоминает новый. */
    private void rediscover() {
        // discovered is replaced only when the lookup returns a different non-null address, so the
        // log line appears once per change; a null result keeps the previous address.
        String[] k = discoveryKeys();
        if (k == null)
            return;
        String url = KarenDiscovery.find(k[0], k[1]);
        if (url != null && !url.equals(discovered)) {
            discovered = url;
            BotPanelClient.LOG.info("[Karen] новый адрес сервера: {}", url);
        }
    }

    /**
     * POST with a JSON body; the bearer header is added only when a token exists, so login and
     * registration requests go out without one.
     */
    private HttpResponse<String> send(String path, JsonObject body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base() + path))
                .timeout(Duration.ofSeconds(8))
                .header("Content-Type", "application/json; charset=utf-8")
                .header("Accept", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8));
        if (token != null)
            b.header("Authorization", "Bearer " + token);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /**
     * GET counterpart of send, with the same 8 second timeout and optional bearer header.
     */
    private HttpResponse<String> get(String path) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base() + path))
                .timeout(Duration.ofSeconds(8))
                .header("Accept", "application/json").GET();
        if (token != null)
            b.header("Authorization", "Bearer " + token);
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /**
     * True only for a 200 from /health within 1.2 s; any exception, including an unreachable host,
     * counts as down.
     */
    private boolean ping() {
        try {
            HttpRequest req = HttpRequest.newBuilder(URI.create(base() + "/health"))
                    .timeout(Duration.ofMillis(1200)).GET().build();
            HttpResponse<String> r = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            return r.statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries, in order, the current base address, a fresh discovery, and finally launching a local
     * server and polling. The poll sleeps 300 ms up to 25 times, about 7.5 s plus each ping's own
     * wait, and stops at the first healthy ping. It returns without reporting an outcome, so the
     * following request fails with its own error if the server is still down.
     */
    private void ensureAuthServer() {
        if (ping())
            return;
        // Известный адрес не отвечает — пробуем найти сервер заново.
        rediscover();
        // discovered stays null when no discovery file qualified; in that case the first ping has
        // already tried base().
        if (discovered != null && ping())
            return;
        BotApi.Config c = BotPanelClient.API.getConfig();
        // Авто-запуск auth-сервера — только когда он включён и адрес локальный.
        if (!c.autoStartAuth || !isLocal(c.authUrl))
            return;
        // Мёртвый найденный адрес забываем, чтобы base() вёл на локальный сервер.
        discovered = null;
        launchAuth(c);
        for (int i = 0; i < 25; i++) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            if (ping())
                return;
        }
    }

    private static boolean isLocal(String url) {
        try {
            String host = URI.create(url).getHost();
            return host == null || host.equals("127.0.0.1")
                    || host.equalsIgnoreCase("localhost") || host.equals("::1");
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Starts node auth-server.js in backendDir at most once per 10 seconds, and does nothing when
     * the script file is missing. Output and errors are appended to auth-server.log in that
     * directory. The process handle is not kept, and ensureAuthServer's polling is what detects
     * that the server came up.
     */
    private void launchAuth(BotApi.Config c) {
        long now = System.currentTimeMillis();
        if (launching || now - lastLaunchAttempt < 10_000)
            return;
        launching = true;
        lastLaunchAttempt = now;
        try {
            File dir = new File(c.backendDir);
            if (!new File(dir, "auth-server.js").isFile())
                return;
            ProcessBuilder pb = new ProcessBuilder("node", "auth-server.js");
            pb.directory(dir);
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "auth-server.log")));
            pb.start();
            BotPanelClient.LOG.info("Запущен auth-сервер: auth-server.js");
        } catch (Exception e) {
            BotPanelClient.LOG.warn("Не удалось запустить auth-сервер: {}", e.getMessage());
        } finally {
            launching = false;
        }
    }

    // ── разбор ответов ────────────────────────────────────────────────────────

    private static JsonObject parse(String raw) {
        // Never throws: invalid JSON or a top-level array or primitive yields an empty object,
        // which makes bool(o, "ok") false and lets errorOf fall back to the status code.
        try {
            JsonElement el = JsonParser.parseString(raw);
            return el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /**
     * Called only with successful replies, so it always marks the profile authenticated and
     * online, even when the reply has no profile object and every other field keeps its default.
     */
    private static Profile parseProfile(JsonObject o) {
        Profile p = new Profile();
        p.authenticated = true;
        p.online = true;
        if (!o.has("profile") || !o.get("profile").isJsonObject())
            return p;
        JsonObject j = o.getAsJsonObject("profile");
        p.username = str(j, "username");
        p.uid = str(j, "uid");
        p.hwid = str(j, "hwid");
        p.createdAt = j.has("createdAt") ? j.get("createdAt").getAsLong() : 0;
        p.admin = j.has("admin") && !j.get("admin").isJsonNull() && j.get("admin").getAsBoolean();
        p.subscriptions = parseSubs(j);
        p.licenses = parseLicenses(j);
        // Stays -1 when absent or null, so callers can tell a limit that was not sent from an
        // explicit 0.
        p.botLimit = j.has("botLimit") && !j.get("botLimit").isJsonNull()
                ? num(j, "botLimit") : -1;
        p.telegram = tgName(j);
        return p;
    }

    /** "@ник" если есть, иначе id. */
    private static String tgName(JsonObject j) {
        // With telegram {username: "abc", id: 5} this gives "@abc". An empty or missing username
        // gives the id as text, and with no telegram object the result is an empty string.
        if (j.has("telegram") && j.get("telegram").isJsonObject()) {
            JsonObject t = j.getAsJsonObject("telegram");
            String u = str(t, "username");
            return u.isEmpty() ? str(t, "id") : "@" + u;
        }
        return "";
    }

    private static List<License> parseLicenses(JsonObject j) {
        List<License> out = new ArrayList<>();
        if (!j.has("licenses") || !j.get("licenses").isJsonArray())
            return out;
        for (JsonElement el : j.getAsJsonArray("licenses")) {
            if (!el.isJsonObject())
                continue;
            JsonObject s = el.getAsJsonObject();
            License l = new License();
            l.id = str(s, "id");
            l.server = str(s, "server");
            l.serverTitle = str(s, "serverTitle");
            l.port = s.has("port") ? num(s, "port") : 25565;
            l.bots = num(s, "bots");
            l.expiresAt = lng(s, "expiresAt");
            l.active = bool(s, "active");
            l.source = str(s, "source");
            out.add(l);
        }
        return out;
    }

    /**
     * Missing, null or non-numeric values give 0; Gson's getAsInt also parses a numeric JSON
     * string such as "12" to 12.
     */
    private static int num(JsonObject o, String key) {
        try {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same rules as num, but for long values, so numbers beyond the int range are kept.
     */
    private static long lng(JsonObject o, String key) {
        try {
            return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
        } catch (Exception e) {
            return 0;
        }
    }

    private static List<Subscription> parseSubs(JsonObject j) {
        List<Subscription> out = new ArrayList<>();
        if (j.has("subscriptions") && j.get("subscriptions").isJsonArray()) {
            for (JsonElement el : j.getAsJsonArray("subscriptions")) {
                if (!el.isJsonObject())
                    continue;
                JsonObject s = el.getAsJsonObject();
                Subscription sub = new Subscription();
                sub.plan = str(s, "plan");
                sub.startedAt = lng(s, "startedAt");
                sub.expiresAt = lng(s, "expiresAt");
                // active is read with getAsBoolean directly instead of bool, so only a missing key
                // defaults to false here.
                sub.active = s.has("active") && s.get("active").getAsBoolean();
                sub.forever = bool(s, "forever");
                sub.bots = num(s, "bots");
                sub.by = str(s, "by");
                out.add(sub);
            }
        }
        return out;
    }

    private static boolean bool(JsonObject o, String key) {
        // False for a missing key or a JSON null.
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static String str(JsonObject o, String key) {
        // Returns "" for a missing or null key, so callers test isEmpty instead of null.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    /**
     * Prefers the server's error text. Otherwise 401, 403 and 404 map to fixed messages, and any
     * other code gets a generic message that includes it, e.g. 500 with no error field gives the
     * HTTP 500 text.
     */
    private static String errorOf(JsonObject o, int code) {
        String e = str(o, "error");
        if (!e.isEmpty())
            return e;
        if (code == 401)
            return "неверный ник или пароль";
        if (code == 403)
            return "доступ запрещён";
        if (code == 404)
            return "сервер не найден";
        return "ошибка сервера (HTTP " + code + ")";
    }

    /**
     * Maps exception messages to short texts by substring: refused connections give the
     * not-running message, and timeouts the not-responding one. A null message falls back to the
     * exception's simple class name, so a ConnectException without a message still matches.
     */
    private static String friendly(Exception e) {
        String m = e.getMessage();
        if (m == null)
            m = e.getClass().getSimpleName();
        if (m.contains("Connection refused") || m.contains("ConnectException"))
            return "auth-сервер не запущен";
        if (m.contains("timed out") || m.contains("timeout"))
            return "auth-сервер не отвечает";
        return m;
    }

    /**
     * When class_310.method_1551() returns an instance, the callback is handed to its execute
     * method; otherwise it runs right away on the calling thread. A null callback is ignored.
     */
    static <T> void call(Consumer<T> cb, T err) {
        if (cb == null)
            return;
        class_310 mc = class_310.method_1551();
        if (mc != null)
            mc.execute(() -> cb.accept(err));
        else
            cb.accept(err);
    }

    private Path sessionPath() {
        // Shared by loadToken, saveToken and logoutLocal, so all three read, write and delete the
        // same file.
        return FabricLoader.getInstance().getConfigDir().resolve("botpanel-session.json");
    }

    /**
     * A missing, unreadable or malformed file leaves token null, and an empty token string is
     * treated the same way.
     */
    private void loadToken() {
        try {
            Path p = sessionPath();
            if (!Files.exists(p))
                return;
            JsonObject o = parse(Files.readString(p, StandardCharsets.UTF_8));
            String t = str(o, "token");
            if (!t.isEmpty())
                token = t;
        } catch (Exception ignored) {
        }
    }

    /**
     * Overwrites the whole file with a one-field JSON object. A failure is only logged, so the
     * session works for this run but is not restored at the next start.
     */
    private void saveToken() {
        try {
            Path p = sessionPath();
            Files.createDirectories(p.getParent());
            JsonObject o = new JsonObject();
            o.addProperty("token", token);
            Files.writeString(p, o.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            BotPanelClient.LOG.warn("Не удалось сохранить сессию: {}", e.getMessage());
        }
    }
}
