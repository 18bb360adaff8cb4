package com.drabeno;

import com.drabeno.ui.RemoteImage;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.lwjgl.glfw.GLFW;

/**
 * Режим управления ботом: ввод с клавиатуры и мыши игрока пересылается боту,
 * а поверх игры рисуется вид глазами бота и надписи о его состоянии.
 */
public class BotControlManager {
    /**
     * Read once when this class is first loaded, so BotPanelClient.API must already be assigned by
     * then, or every call here sees null.
     */
    private static final BotApi API = BotPanelClient.API;

    /** Множитель для сдвига мыши в пикселях перед отправкой боту. */
    private static final double LOOK_SENS = 0.35;

    /**
     * Only one bot is controlled at a time: all state is static, and enter() resets every field so
     * nothing carries over from an earlier session.
     */
    private static boolean active = false;
    private static boolean paused = false; // открыто окно Minecraft поверх
    private static String botId = null;
    private static String username = "";

    // мышь
    private static boolean mouseInit = false;
    private static double lastMouseX = 0, lastMouseY = 0;
    private static boolean prevAttack = false, prevUse = false;
    private static int lastHotbarKey = -1;

    private static long lastInputSend = 0;
    private static long lastFrameRequest = 0;
    private static boolean frameRequestPending = false;

    private static final RemoteImage VIEW = new RemoteImage("view/bot", 192, 108);
    private static int shownFrameVersion = -1;
    /** Когда пришёл последний кадр — чтобы заметить, что трансляция умерла. */
    private static long lastFrameAt = 0;

    /** Когда в последний раз пытались включить трансляцию — чтобы не спамить. */
    private static long lastViewEnsure = 0;

    public static boolean isActive() { return active; }
    public static String getBotId() { return botId; }

    /**
     * Null when no bot is selected or the selected id is no longer in the latest state list;
     * tick() treats the second case as the bot being deleted.
     */
    public static BotApi.BotInfo currentBot() {
        if (botId == null) return null;
        for (BotApi.BotInfo b : API.getState().bots)
            if (b.id.equals(botId)) return b;
        return null;
    }

    /**
     * Needs a loaded player. Without one it only prints a hint, and a null bot is ignored; in both
     * cases the current session is left as it was.
     */
    public static void enter(BotApi.BotInfo bot) {
        class_310 mc = class_310.method_1551();
        if (mc.field_1724 == null) {
            BotApi.chatMessage("Сначала зайди в мир или на сервер — вид бота рисуется поверх игры.");
            return;
        }
        if (bot == null) return;

        botId = bot.id;
        username = bot.username;
        active = true;
        paused = false;
        mouseInit = false;
        prevAttack = false;
        prevUse = false;
        lastHotbarKey = -1;
        lastInputSend = 0;
        lastFrameRequest = 0;
        frameRequestPending = false;
        shownFrameVersion = -1;
        // Starting the clock now gives the stream 10 s before tick() counts it as stalled and
        // re-enables the view.
        lastFrameAt = System.currentTimeMillis();
        lastViewEnsure = 0;
        destroyTexture();

        // Ничего не показываем поверх игры — управлять можно сразу.
        mc.method_1507(null);

        // Включаем трансляцию вида бота.
        API.setView(botId, true);
        // A neutral input right away, so the bot does not keep keys or buttons held from before.
        sendNeutral();
        BotApi.chatMessage("Управление ботом " + username + ". Правый Shift — выйти.");
    }

    /** Открыть чат бота поверх нашего GUI. */
    public static void openChat(String prefix) {
        if (!active) return;
        // Keys are released first because tick() sends nothing while the chat screen is open.
        sendNeutral();
        class_310.method_1551().method_1507(new BotChatScreen(botId, username, prefix));
    }

    public static void exit() {
        if (!active) return;
        // Must run before botId is cleared, since sendNeutral() returns early on a null id.
        sendNeutral();
        API.setView(botId, false);
        active = false;
        paused = false;
        destroyTexture();
        botId = null;
    }

    private static void sendNeutral() {
        if (botId == null) return;
        // All movement off, zero look delta, no clicks, and hotbar -1 for no slot change.
        API.sendInput(botId, false, false, false, false, false, false, false, 0, 0, false, false, -1);
    }

    private static void destroyTexture() { VIEW.close(); }

    /** Каждый тик читаем ввод с клавиатуры/мыши и шлём боту; не чаще раза в 120 мс просим кадр. */
    public static void tick() {
        if (!active) return;
        class_310 mc = class_310.method_1551();
        BotApi.BotInfo bot = currentBot();
        if (bot == null) {
            BotApi.chatMessage("Бот удалён — выхожу из режима управления.");
            exit();
            return;
        }

        // Если трансляция вида выключена или кадры не приходят дольше 10 с,
        // не чаще раза в 5 с заново включаем её.
        long nowMs = System.currentTimeMillis();
        // The stall check applies only while the bot reports "online". An offline bot is
        // re-enabled only when its view is actually off.
        boolean needView = !bot.viewActive
                || (bot.status.equals("online") && nowMs - lastFrameAt > 10000);
        if (needView && nowMs - lastViewEnsure > 5000) {
            lastViewEnsure = nowMs;
            API.setView(botId, true);
        }

        // пока открыто окно Minecraft поверх — игру не трогаем
        if (mc.field_1755 != null) {
            // Neutral input is sent once, on entering the pause, not on every paused tick.
            if (!paused) { paused = true; sendNeutral(); }
            return;
        }
        // On resume the mouse baseline is dropped so cursor travel inside the screen is not sent
        // as one large turn. The click edges reset too, so a button still held counts as a new
        // press.
        if (paused) { paused = false; mouseInit = false; prevAttack = false; prevUse = false; }

        long win = mc.method_22683().method_4490();

        // движение — читаем клавиатуру напрямую
        boolean forward = key(win, GLFW.GLFW_KEY_W) || key(win, GLFW.GLFW_KEY_UP);
        boolean back = key(win, GLFW.GLFW_KEY_S) || key(win, GLFW.GLFW_KEY_DOWN);
        boolean left = key(win, GLFW.GLFW_KEY_A) || key(win, GLFW.GLFW_KEY_LEFT);
        boolean right = key(win, GLFW.GLFW_KEY_D) || key(win, GLFW.GLFW_KEY_RIGHT);
        boolean jump = key(win, GLFW.GLFW_KEY_SPACE);
        boolean sneak = key(win, GLFW.GLFW_KEY_LEFT_SHIFT);
        boolean sprint = key(win, GLFW.GLFW_KEY_LEFT_CONTROL);

        // мышь — относительное движение в пикселях с прошлого тика
        double dx = 0, dy = 0;
        double[] mx = new double[1], my = new double[1];
        GLFW.glfwGetCursorPos(win, mx, my);
        // The first tick after enter or resume only records the cursor, so the delta is 0.
        // Example: a 1000 px jump times 0.35 is 350 and is sent as 250.
        if (mouseInit) {
            dx = (mx[0] - lastMouseX) * LOOK_SENS;
            dy = (my[0] - lastMouseY) * LOOK_SENS;
            dx = Math.max(-250, Math.min(250, dx));
            dy = Math.max(-250, Math.min(250, dy));
        }
        lastMouseX = mx[0]; lastMouseY = my[0];
        mouseInit = true;

        boolean attackDown = GLFW.glfwGetMouseButton(win, GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        boolean useDown = GLFW.glfwGetMouseButton(win, GLFW.GLFW_MOUSE_BUTTON_RIGHT) == GLFW.GLFW_PRESS;
        // Clicks are sent as edges only, so holding a button gives a single attack or use on the
        // press tick.
        boolean attack = attackDown && !prevAttack;
        boolean use = useDown && !prevUse;
        prevAttack = attackDown; prevUse = useDown;

        // хотбар 1..9
        int hotbarKey = -1;
        // The lowest held digit wins, and keys 1..9 map to slots 0..8. A slot is sent only when
        // the held key changes, so holding 3 selects it once.
        for (int i = 0; i < 9; i++) {
            if (key(win, GLFW.GLFW_KEY_1 + i)) { hotbarKey = i; break; }
        }
        int hotbar = -1;
        if (hotbarKey >= 0 && hotbarKey != lastHotbarKey) hotbar = hotbarKey;
        lastHotbarKey = hotbarKey;

        // шлём ввод раз в 60 мс или сразу при клике, смене слота или движении мыши
        long now = System.currentTimeMillis();
        // Any nonzero mouse delta skips the 60 ms limit, so steady mouse motion sends on every
        // tick.
        if (now - lastInputSend >= 60 || attack || use || hotbar >= 0 || dx != 0 || dy != 0) {
            API.sendInput(botId, forward, back, left, right, jump, sneak, sprint,
                    dx, dy, attack, use, hotbar);
            lastInputSend = now;
        }

        // кадры — не чаще раза в 120 мс и только после ответа на прошлый запрос
        if (!frameRequestPending && now - lastFrameRequest >= 120) {
            lastFrameRequest = now;
            frameRequestPending = true;
            API.fetchFrame(botId, shownFrameVersion, frame -> {
                frameRequestPending = false;
                // Frames with no image or an already shown version do not refresh lastFrameAt, so
                // they still count toward the 10 s stall.
                if (frame.image != null && frame.version != shownFrameVersion) {
                    shownFrameVersion = frame.version;
                    lastFrameAt = System.currentTimeMillis();
                    uploadFrame(frame.image);
                }
            });
        }
    }

    private static boolean key(long win, int code) {
        return GLFW.glfwGetKey(win, code) == GLFW.GLFW_PRESS;
    }

    private static void uploadFrame(String base64) {
        VIEW.set(base64);
    }

    private static boolean renderErrorLogged = false;

    /** Логирует ошибку отрисовки режима управления только один раз, чтобы не засорять лог. */
    public static void renderFailed(Throwable t) {
        // The flag is never reset, so only the first failure of the game run is logged.
        if (renderErrorLogged) return;
        renderErrorLogged = true;
        BotPanelClient.LOG.error("Ошибка отрисовки режима управления: {}", t.toString());
    }

    public static void render(class_332 ctx) {
        class_310 mc = class_310.method_1551();
        int w = mc.method_22683().method_4486();
        int h = mc.method_22683().method_4502();

        // фон — чтобы панель была читаема
        ctx.method_25294(0, 0, w, h, 0xFF05070A);

        BotApi.BotInfo bot = currentBot();
        // With no bot, only the opaque background is drawn.
        if (bot == null) return;

        // Окно с кадром. Берём 16:9, если влезает, иначе подгоняем по высоте.
        int margin = 16;
        int availW = w - margin * 2;
        int availH = h - 96; // место под подсказки внизу и шапку вверху
        int vw = availW;
        // Example for 640x360: availW 608, availH 264, 608*9/16 = 342 is more than 264, so vh =
        // 264, vw = 469, vx = 85, vy = 28.
        int vh = (int) (vw * 9.0 / 16.0);
        if (vh > availH) { vh = availH; vw = (int) (vh * 16.0 / 9.0); }
        // On very small windows the 40x24 minimum wins, and the 16:9 ratio and margins are then
        // not kept.
        if (vw < 40) vw = 40;
        if (vh < 24) vh = 24;
        int vx = (w - vw) / 2;
        // The 28 px offset keeps the frame below the two header lines drawn at y 8 and 20.
        int vy = 28 + (availH - vh) / 2;

        if (VIEW.ready()) {
            VIEW.draw(ctx, vx, vy, vw, vh);
        } else {
            ctx.method_25294(vx, vy, vx + vw, vy + vh, 0xFF10151C);
            ctx.method_27534(mc.field_1772, class_2561.method_43470("получаю изображение от бота..."),
                    w / 2, vy + vh / 2 - 4, 0xFF9AA4B2);
        }
        // рамка вокруг кадра
        int border = 0xFF3A4A5E;
        ctx.method_25294(vx - 1, vy - 1, vx + vw + 1, vy, border);
        ctx.method_25294(vx - 1, vy + vh, vx + vw + 1, vy + vh + 1, border);
        ctx.method_25294(vx - 1, vy, vx, vy + vh, border);
        ctx.method_25294(vx + vw, vy, vx + vw + 1, vy + vh, border);

        // маленький прицел по центру окна — игроку видно, куда смотрит бот
        boolean screenOpen = mc.field_1755 != null;
        if (!screenOpen) {
            int cx = w / 2, cy = vy + vh / 2;
            ctx.method_25294(cx - 6, cy, cx + 6, cy + 1, 0xCCFFFFFF);
            ctx.method_25294(cx, cy - 6, cx + 1, cy + 6, 0xCCFFFFFF);
        }

        // шапка: ник и состояние
        String title = "Играю за: " + username + "   [" + bot.statusText + "]";
        ctx.method_27534(mc.field_1772, class_2561.method_43470(title), w / 2, 8,
                bot.status.equals("online") ? 0xFF55FF55 : 0xFFFFAA00);

        // строка жизни/еды/координат
        if (bot.hasStats) {
            String line = String.format("HP %.0f/20   Еда %.0f/20   X %.1f  Y %.1f  Z %.1f",
                    bot.health, bot.food, bot.x, bot.y, bot.z);
            ctx.method_27534(mc.field_1772, class_2561.method_43470(line), w / 2, 20, 0xFFD8DEE9);
        } else {
            ctx.method_27534(mc.field_1772, class_2561.method_43470("нет данных о боте"),
                    w / 2, 20, 0xFF9AA4B2);
        }

        // подсказки управления — рисуем, только пока поверх не открыто другое окно
        if (!screenOpen) {
            String hint1 = "WASD — идти   Space — прыжок   Shift — красться   Ctrl — бег";
            String hint2 = "ЛКМ — удар   ПКМ — использовать   1-9 — слот   T или / — чат бота";
            ctx.method_27534(mc.field_1772, class_2561.method_43470(hint1), w / 2, h - 40, 0xFF9AA4B2);
            ctx.method_27534(mc.field_1772, class_2561.method_43470(hint2), w / 2, h - 29, 0xFF9AA4B2);
            ctx.method_27534(mc.field_1772, class_2561.method_43470("Правый Shift — выйти в панель   •   Esc — пауза управления"),
                    w / 2, h - 14, 0xFF6E7887);
        }

        if (paused) {
            ctx.method_27534(mc.field_1772,
                    class_2561.method_43470("ПАУЗА: закрой открытое окно, чтобы продолжить управление"),
                    w / 2, vy - 12, 0xFFFFAA00);
        }
    }
}
