package com.drabeno;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLEncoder;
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
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Связь с бот-сервером: список ботов с их состоянием, ввод, трансляция вида, кадры и чат бота.
 * Настройки мода лежат в botpanel.json в папке конфигов.
 * Все сетевые вызовы — в своих потоках, колбэки приходят в игровой поток.
 */
public class BotApi {

    /** Настройки мода (botpanel.json); по умолчанию всё на этой машине. */
    public static class Config {
        public String authUrl = "http://127.0.0.1:8766";
        public boolean autoStartAuth = true;
        /** Папка, где лежит auth-server.js для авто-запуска. */
        public String backendDir = "backend";
        /** Discord Application ID; пусто — без статуса в Discord. */
        public String discordAppId = "";
        public String botUrl = "http://127.0.0.1:8765";
        public String discoveryUrl = "http://127.0.0.1:8767";
    }

    public static class BotInfo {
        public String id = "", username = "", status = "", statusText = "";
        public boolean viewActive, hasStats;
        public double health, food, x, y, z;
    }

    public static class State {
        public List<BotInfo> bots = new ArrayList<>();
    }

    /** Кадр вида бота: PNG в base64; image == null — нового кадра нет. */
    public static class Frame {
        public String image;
        public int version = -1;
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(1500)).build();
    /** Команды боту (ввод, вид, кадры, чат) — по одной, в порядке отправки. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> daemon(r, "BotPanel-Bots"));
    /** Опрос состояния — отдельно, чтобы медленный ответ не задерживал ввод. */
    private final ScheduledExecutorService poller = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "BotPanel-BotsPoll"));

    /** Заменяется целиком после каждого удачного опроса, на месте не меняется. */
    private volatile State state = new State();
    private volatile Config config = null;
    private boolean started = false;
    /** Был ли прошлый опрос неудачным — чтобы писать в лог только смену. */
    private volatile boolean pollFailed = false;

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Начинает опрашивать бот-сервер примерно раз в 500 мс. */
    public synchronized void start() {
        if (started)
            return;
        started = true;
        poller.scheduleWithFixedDelay(this::poll, 0, 500, TimeUnit.MILLISECONDS);
    }

    public State getState() {
        return state;
    }

    /**
     * Ошибка сети или ответ не 200 оставляют прошлый список: BotControlManager считает бота,
     * пропавшего из списка, удалённым. Удачный ответ без бота — значит, бот удалён.
     */
    private void poll() {
        try {
            HttpResponse<String> r = http.send(request("/api/state").GET().build(),
                    HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (r.statusCode() != 200)
                throw new IllegalStateException("HTTP " + r.statusCode());
            State s = GSON.fromJson(r.body(), State.class);
            if (s == null)
                throw new IllegalStateException("пустой ответ");
            List<BotInfo> bots = new ArrayList<>();
            if (s.bots != null) {
                for (BotInfo b : s.bots) {
                    if (b != null && b.id != null)
                        bots.add(b);
                }
            }
            s.bots = bots;
            state = s;
            if (pollFailed) {
                pollFailed = false;
                BotPanelClient.LOG.info("Бот-сервер снова отвечает");
            }
        } catch (Exception e) {
            if (!pollFailed) {
                pollFailed = true;
                BotPanelClient.LOG.warn("Бот-сервер не отвечает: {}", e.toString());
            }
        }
    }

    public void setView(String botId, boolean on) {
        JsonObject b = new JsonObject();
        b.addProperty("on", on);
        post(botId, "view", b);
    }

    /** dx/dy — сдвиг взгляда, hotbar — слот 0..8 или -1 без смены. */
    public void sendInput(String botId, boolean forward, boolean back, boolean left, boolean right,
            boolean jump, boolean sneak, boolean sprint, double dx, double dy,
            boolean attack, boolean use, int hotbar) {
        JsonObject b = new JsonObject();
        b.addProperty("forward", forward);
        b.addProperty("back", back);
        b.addProperty("left", left);
        b.addProperty("right", right);
        b.addProperty("jump", jump);
        b.addProperty("sneak", sneak);
        b.addProperty("sprint", sprint);
        b.addProperty("dx", dx);
        b.addProperty("dy", dy);
        b.addProperty("attack", attack);
        b.addProperty("use", use);
        b.addProperty("hotbar", hotbar);
        post(botId, "input", b);
    }

    /** Строка в чат бота или команда, если начинается с "/". */
    public void sendChat(String botId, String text) {
        JsonObject b = new JsonObject();
        b.addProperty("text", text);
        post(botId, "chat", b);
    }

    /**
     * Колбэк вызывается всегда, и при ошибке: тогда в кадре нет картинки. Иначе BotControlManager
     * так и ждал бы ответа на прошлый запрос.
     */
    public void fetchFrame(String botId, int knownVersion, Consumer<Frame> callback) {
        executor.submit(() -> {
            Frame f = null;
            try {
                HttpResponse<String> r = http.send(
                        request(botPath(botId, "frame") + "?known=" + knownVersion).GET().build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (r.statusCode() == 200)
                    f = GSON.fromJson(r.body(), Frame.class);
            } catch (Exception e) {
                BotPanelClient.LOG.debug("Кадр бота {} не получен: {}", botId, e.toString());
            }
            AuthApi.call(callback, f != null ? f : new Frame());
        });
    }

    private void post(String botId, String what, JsonObject body) {
        executor.submit(() -> {
            try {
                HttpResponse<String> r = http.send(request(botPath(botId, what))
                        .header("Content-Type", "application/json; charset=utf-8")
                        .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build(),
                        HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                if (r.statusCode() != 200)
                    BotPanelClient.LOG.warn("Бот-сервер ({} {}): HTTP {} {}", what, botId, r.statusCode(), r.body());
            } catch (Exception e) {
                BotPanelClient.LOG.warn("Бот-сервер ({} {}): {}", what, botId, e.toString());
            }
        });
    }

    private static String botPath(String botId, String what) {
        return "/api/bots/" + URLEncoder.encode(botId, StandardCharsets.UTF_8).replace("+", "%20") + "/" + what;
    }

    private HttpRequest.Builder request(String path) {
        String url = getConfig().botUrl;
        if (url == null || url.isBlank())
            url = "http://127.0.0.1:8765";
        while (url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        return HttpRequest.newBuilder(URI.create(url + path))
                .timeout(Duration.ofSeconds(5))
                .header("Accept", "application/json");
    }

    // ── настройки ─────────────────────────────────────────────────────────────

    /**
     * Читается один раз. Нет файла — пишутся настройки по умолчанию; файл не читается — берутся
     * значения по умолчанию, а сам файл не трогается.
     */
    public Config getConfig() {
        Config c = config;
        if (c != null)
            return c;
        synchronized (this) {
            if (config == null)
                config = loadConfig();
            return config;
        }
    }

    private static Config loadConfig() {
        Path p = FabricLoader.getInstance().getConfigDir().resolve("botpanel.json");
        try {
            if (Files.exists(p)) {
                Config c = GSON.fromJson(Files.readString(p, StandardCharsets.UTF_8), Config.class);
                return c != null ? c : new Config();
            }
            Config c = new Config();
            Files.createDirectories(p.getParent());
            Files.writeString(p, GSON.toJson(c), StandardCharsets.UTF_8);
            return c;
        } catch (Exception e) {
            BotPanelClient.LOG.warn("Не удалось прочитать {}: {}", p, e.getMessage());
            return new Config();
        }
    }

    // ── чат игры ──────────────────────────────────────────────────────────────

    /** Строка в чат игры (через игровой поток); без запущенной игры — только в лог. */
    public static void chatMessage(String text) {
        class_310 mc = class_310.method_1551();
        if (mc == null) {
            BotPanelClient.LOG.info("[чат] {}", text);
            return;
        }
        mc.execute(() -> mc.field_1705.method_1743().method_1812(class_2561.method_43470(text)));
    }
}
