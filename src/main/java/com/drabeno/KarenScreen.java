/*
 * Builds the Karen panel from scratch on every draw: each frame lays out the tab row, the view for
 * the current tab and a footer. It hands click handlers to zone and input while it paints. A tab
 * index selects one of four views. The two admin tabs are shown only while the signed-in profile
 * has admin; otherwise draw falls back to the account tab. Server work goes through
 * BotPanelClient.AUTH and BotPanelClient.API, and their callbacks report back through say, result
 * and done into msg and err, which the footer prints.
 */
package com.drabeno;

import com.drabeno.ui.Gfx;
import com.drabeno.ui.KScreen;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_332;

/** Панель Karen: вход и аккаунт, список ботов, для админа — пользователи, ключи и заказы. */
public class KarenScreen extends KScreen {
    private static final int TEXT = 0xFFEEEAF8, DIM = 0xFF9590AB, OK = 0xFF3DDC84;
    /**
     * The index into TABS is the same value as tab and as the cases in draw; non-admins see only
     * the first two entries.
     */
    private static final String[] TABS = { "Аккаунт", "Боты", "Пользователи", "Ключи и заказы" };
    /** Строк списка пользователей на странице. */
    private static final int PER_PAGE = 10;

    int tab = 0;
    /** Ответ последнего действия (или подсказка) внизу панели; err — красным. */
    String msg = null;
    /**
     * Chooses the colour of msg in the footer: Gfx.BAN when set, OK when clear.
     */
    private boolean err = false;
    /** Ответ на создание ключей: ключи или "! ошибка". */
    String keysText = "";
    /**
     * The chosen user is held by username, so after a refresh that drops or renames the user, the
     * detail pane goes back to its prompt.
     */
    private String selected = null;
    /**
     * Clamped into range on every frame in users, so the page buttons may push it out of range for
     * a moment.
     */
    private int page = 0;

    private final Field name = new Field("ник", false, 32), pass = new Field("пароль", true, 64);
    private final Field key = new Field("ключ подписки", false, 128);
    /**
     * gPlan and gDays feed the subscription grant; gPlan also narrows revoke to a single plan.
     */
    private final Field gPlan = new Field("тариф", false, 32), gDays = new Field("дней, 0 — навсегда", false, 6);
    /**
     * lServer, lBots and lDays feed the server licence grant.
     */
    private final Field lServer = new Field("сервер", false, 128), lBots = new Field("ботов", false, 4),
            lDays = new Field("дней", false, 6);
    /**
     * kPlan, kDays and kCount feed key creation on the keys tab.
     */
    private final Field kPlan = new Field("тариф", false, 32), kDays = new Field("дней", false, 6),
            kCount = new Field("сколько", false, 4);

    public KarenScreen() { super("Karen"); blurWorld = true; }

    @Override protected void method_25426() {
        super.method_25426();
        AuthApi auth = BotPanelClient.AUTH;
        // токен есть, а профиля нет (сервер не ответил при запуске) — пробуем ещё раз
        if (auth.hasSession() && !auth.isAuthenticated() && !auth.isLoading()) auth.refreshProfile(this::result);
        // A signed-in user starts in the key field, anyone else in the nickname field.
        focus(auth.isAuthenticated() ? key : name);
    }

    @Override protected void draw(class_332 c) {
        AuthApi auth = BotPanelClient.AUTH;
        boolean admin = auth.isAuthenticated() && auth.getProfile().admin;
        // Admin rights are checked again on every frame, so after a logout the admin tabs drop
        // back to the account tab.
        if (tab >= 2 && !admin) tab = 0;

        // The panel is at most 460×250 and keeps an 8-px margin; on a 400-wide window pw is 384.
        int pw = Math.min(460, field_22789 - 16), ph = Math.min(250, field_22790 - 16);
        int px = (field_22789 - pw) / 2, py = (field_22790 - ph) / 2;
        Gfx.roundBorder(c, px, py, pw, ph, 10, 0xF0101018, 0x50FFFFFF);
        Gfx.gradientText(c, "Karen", px + 14, py + 12, 0xFFFFFFFF, Gfx.ACCENT_B, 1f, false);
        for (int i = 0; i < (admin ? 4 : 2); i++) {
            // The loop variable is copied because the lambda needs an effectively final value.
            int t = i;
            button(c, px + 90 + i * 82, py + 8, 78, 16, TABS[i], tab == i, () -> openTab(t));
        }
        Gfx.hairline(c, px + 10, py + 30, pw - 20, 0x30FFFFFF);

        int x = px + 14, y = py + 38, w = pw - 28;
        switch (tab) {
            case 1 -> bots(c, x, y, w);
            case 2 -> users(c, x, y, w);
            case 3 -> keys(c, x, y, w);
            default -> {
                if (auth.isAuthenticated()) account(c, x, y, w);
                else signIn(c, x, y, w);
            }
        }

        // The hint is right-aligned and msg gets the width that is left, mw. While any request is
        // loading, the wait text takes the place of msg.
        int fy = py + ph - 16;
        String hint = "Esc — закрыть";
        Gfx.text(c, hint, px + pw - 14 - Gfx.width(hint), fy, DIM);
        int mw = pw - 40 - Gfx.width(hint);
        if (auth.isLoading() || auth.isLoadingAdmin()) Gfx.text(c, "подождите…", x, fy, Gfx.SPEC);
        else if (msg != null) Gfx.text(c, Gfx.ellipsize(msg, mw), x, fy, err ? Gfx.BAN : OK);
    }

    private void openTab(int t) {
        tab = t;
        // Switching tabs clears the old message; opening either admin tab reloads both admin
        // lists.
        msg = null;
        AuthApi auth = BotPanelClient.AUTH;
        if (t == 0) focus(auth.isAuthenticated() ? key : name);
        if (t == 3) focus(kPlan);
        if (t >= 2) loadAdmin();
    }

    // ── вход ─────────────────────────────────────────────────────────────────

    private void signIn(class_332 c, int x, int y, int w) {
        boolean busy = BotPanelClient.AUTH.isLoading();
        int fx = x + (w - 200) / 2;
        Gfx.bold(c, "Вход в аккаунт", fx, y + 8, TEXT);
        input(c, name, fx, y + 24, 200, () -> sign(false));
        input(c, pass, fx, y + 46, 200, () -> sign(false));
        // A null action makes button draw the label dimmed and register no click zone, so both
        // buttons are inert while a request runs.
        button(c, fx, y + 70, 96, 18, "войти", false, busy ? null : () -> sign(false));
        button(c, fx + 104, y + 70, 96, 18, "регистрация", false, busy ? null : () -> sign(true));
        Gfx.text(c, "Enter — войти, Tab — следующее поле", fx, y + 96, DIM);
    }

    private void sign(boolean register) {
        AuthApi auth = BotPanelClient.AUTH;
        // Guards against a second submit, for example from Enter, while the first request is still
        // pending.
        if (auth.isLoading()) return;
        // The nickname must contain more than spaces, while a password made only of spaces is
        // still accepted and sent as typed.
        if (name.text.isBlank() || pass.text.isEmpty()) {
            say("введи ник и пароль", true);
            return;
        }
        say(register ? "регистрация…" : "вход…", false);
        // On success the password is wiped and focus moves to the key field; on error result shows
        // the message.
        Consumer<String> cb = e -> {
            result(e);
            if (e == null) {
                pass.text = "";
                say("вход выполнен", false);
                focus(key);
            }
        };
        if (register) auth.register(name.text.trim(), pass.text, cb);
        else auth.login(name.text.trim(), pass.text, cb);
    }

    // ── аккаунт ──────────────────────────────────────────────────────────────

    private void account(class_332 c, int x, int y, int w) {
        AuthApi auth = BotPanelClient.AUTH;
        AuthApi.Profile p = auth.getProfile();
        // The left column gets the width minus 190, which keeps the key box at rx clear of the
        // value text.
        int iw = w - 190;
        List<String[]> rows = new ArrayList<>();
        rows.add(new String[] { "Ник", p.username + (p.admin ? "  ·  админ" : "") });
        rows.add(new String[] { "UID", p.uid });
        rows.add(new String[] { "HWID", or(p.hwid, "—") });
        rows.add(new String[] { "Создан", date(p.createdAt) });
        AuthApi.Subscription s = p.bestActive();
        // With no active subscription the row still shows how many subscriptions exist in total,
        // if there are any.
        rows.add(new String[] { "Подписка", s == null
                ? "нет активной" + (p.subscriptions.isEmpty() ? "" : " (всего " + p.subscriptions.size() + ")")
                : s.plan + (s.forever ? ", навсегда" : ", до " + date(s.expiresAt)) + (s.bots > 0 ? ", ботов: " + s.bots : "") });
        rows.add(new String[] { "Лицензии", p.licenses.isEmpty() ? "нет" : String.valueOf(p.licenses.size()) });
        // At most three licences are listed under the count row.
        for (AuthApi.License l : p.licenses.subList(0, Math.min(3, p.licenses.size())))
            rows.add(new String[] { "", license(l) });
        // A negative limit is shown as a dash.
        rows.add(new String[] { "Лимит ботов", p.botLimit < 0 ? "—" : String.valueOf(p.botLimit) });
        rows.add(new String[] { "Telegram", or(p.telegram, "не привязан") });
        for (int i = 0; i < rows.size(); i++) {
            Gfx.text(c, rows.get(i)[0], x, y + i * 13, DIM);
            Gfx.text(c, Gfx.ellipsize(rows.get(i)[1], iw - 70), x + 70, y + i * 13, TEXT);
        }

        boolean busy = auth.isLoading();
        int rx = x + w - 180;
        Gfx.bold(c, "Ключ подписки", rx, y, TEXT);
        input(c, key, rx, y + 12, 180, this::activate);
        button(c, rx, y + 32, 180, 18, "активировать", false, busy ? null : this::activate);
        button(c, rx, y + 60, 86, 18, "обновить", false, busy ? null
                : () -> auth.refreshProfile(done("профиль обновлён")));
        // Logout has no busy check and stays clickable while a request is running.
        button(c, rx + 94, y + 60, 86, 18, "выйти", false, () -> {
            auth.logout();
            say("вы вышли", false);
            focus(name);
        });
    }

    private void activate() {
        AuthApi auth = BotPanelClient.AUTH;
        if (auth.isLoading()) return;
        say("проверка ключа…", false);
        auth.activate(key.text, e -> {
            result(e);
            if (e == null) {
                key.text = "";
                say("ключ активирован", false);
            }
        });
    }

    // ── боты ─────────────────────────────────────────────────────────────────

    private void bots(class_332 c, int x, int y, int w) {
        // BotApi swaps in a whole new state after each poll, so reading it once here gives one
        // consistent list for this frame.
        List<BotApi.BotInfo> bots = BotPanelClient.API.getState().bots;
        Gfx.bold(c, "Боты (" + bots.size() + ")", x, y, TEXT);
        Gfx.text(c, "клик — управлять ботом", x + 80, y, DIM);
        if (bots.isEmpty()) Gfx.text(c, "ботов нет — бот-сервер не отвечает или список пуст", x, y + 18, DIM);
        // At most nine rows fit; the rest are counted in the "и ещё" line below.
        int n = Math.min(bots.size(), 9);
        for (int i = 0; i < n; i++) {
            BotApi.BotInfo b = bots.get(i);
            int ry = y + 14 + i * 18;
            Gfx.round(c, x, ry, w, 16, 4, hover(x, ry, w, 16) ? 0x40FFFFFF : 0x18FFFFFF);
            // The dot is green only when the status is exactly "online"; any other status is
            // amber.
            Gfx.round(c, x + 6, ry + 6, 4, 4, 2, "online".equals(b.status) ? OK : 0xFFFFAA00);
            Gfx.text(c, Gfx.ellipsize(b.username, 100), x + 16, ry + 4, TEXT);
            String st = or(b.statusText, b.status);
            // Health, food and coordinates are added only when the server sent stats, each rounded
            // to a whole number.
            if (b.hasStats)
                st += String.format("  ·  HP %.0f  еда %.0f  ·  %.0f %.0f %.0f", b.health, b.food, b.x, b.y, b.z);
            Gfx.text(c, Gfx.ellipsize(st, w - 130), x + 124, ry + 4, DIM);
            zone(x, ry, w, 16, () -> control(b));
        }
        if (bots.size() > n) Gfx.text(c, "и ещё " + (bots.size() - n), x, y + 14 + n * 18, DIM);
    }

    private void control(BotApi.BotInfo b) {
        // без мира enter только пишет подсказку в чат, а чат под панелью не виден
        if (field_22787.field_1724 == null) say("сначала зайди в мир или на сервер", true);
        // enter is still called when there is no world; only the hint is added first.
        BotControlManager.enter(b);
    }

    // ── админка: пользователи ────────────────────────────────────────────────

    private void loadAdmin() {
        // Both lists are refreshed together; an error sets msg, and a success leaves it unchanged.
        BotPanelClient.AUTH.refreshAdminUsers(this::result);
        BotPanelClient.AUTH.refreshAdminOrders(this::result);
    }

    private void users(class_332 c, int x, int y, int w) {
        AuthApi auth = BotPanelClient.AUTH;
        List<AuthApi.AdminUser> us = auth.getAdminUsers();
        int lw = 150;
        Gfx.bold(c, "Пользователи (" + us.size() + ")", x, y, TEXT);
        button(c, x + lw - 60, y - 3, 60, 14, "обновить", false, this::loadAdmin);
        // The page is clamped to the last page; with 23 users that is (23 - 1) / 10 = 2, and with
        // none it is 0, since -1 / 10 truncates to 0.
        page = Math.max(0, Math.min(page, (us.size() - 1) / PER_PAGE));
        for (int i = page * PER_PAGE; i < Math.min(us.size(), (page + 1) * PER_PAGE); i++) {
            AuthApi.AdminUser a = us.get(i);
            // Rows are placed relative to the first index on the page, so every page starts at the
            // top.
            int ry = y + 14 + (i - page * PER_PAGE) * 15;
            boolean sel = a.username.equals(selected);
            Gfx.round(c, x, ry, lw, 14, 4, sel ? 0x558B5CFF : hover(x, ry, lw, 14) ? 0x40FFFFFF : 0x18FFFFFF);
            String flags = (a.admin ? " · админ" : "") + (a.banned ? " · бан" : "");
            Gfx.text(c, Gfx.ellipsize(a.username + flags, lw - 8), x + 4, ry + 3, a.banned ? Gfx.BAN : TEXT);
            zone(x, ry, lw, 14, () -> selected = a.username);
        }
        // The selected user is looked up in the whole list, not just the current page, so the
        // selection survives paging.
        AuthApi.AdminUser u = us.stream().filter(a -> a.username.equals(selected)).findFirst().orElse(null);
        // Paging controls appear only when the list is longer than one page.
        if (us.size() > PER_PAGE) {
            int by = y + 16 + PER_PAGE * 15;
            button(c, x, by, 30, 14, "‹", false, () -> page--);
            Gfx.centered(c, (page + 1) + " / " + ((us.size() - 1) / PER_PAGE + 1), x + lw / 2, by + 3, DIM);
            button(c, x + lw - 30, by, 30, 14, "›", false, () -> page++);
        }

        int rx = x + lw + 12, rw = w - lw - 12;
        if (u == null) {
            Gfx.text(c, "выбери пользователя слева", rx, y, DIM);
            return;
        }
        // who is taken from this frame's user, so each button acts on the username shown when it
        // was drawn.
        String who = u.username;
        Gfx.bold(c, who + (u.admin ? "  ·  админ" : "") + (u.banned ? "  ·  забанен" : ""), rx, y, u.banned ? Gfx.BAN : TEXT);
        int active = 0;
        for (AuthApi.Subscription s : u.subscriptions)
            if (s.active) active++;
        String[] rows = {
                "UID: " + u.uid + "   HWID: " + or(u.hwid, "—"),
                "создан " + date(u.createdAt) + "   был " + date(u.lastSeen),
                "подписок: " + u.subscriptions.size() + " (активных " + active + ")   лимит ботов: " + u.botLimit,
                "лицензий: " + u.licenses.size() + (u.licenses.isEmpty() ? "" : "   " + license(u.licenses.get(0))),
                "Telegram: " + or(u.telegram, "не привязан") + "   звёзд потрачено: " + u.starsSpent,
        };
        for (int i = 0; i < rows.length; i++)
            Gfx.text(c, Gfx.ellipsize(rows[i], rw), rx, y + 14 + i * 12, TEXT);

        int by = y + 80;
        // Three buttons share the pane width minus two 6-px gaps.
        int bw = (rw - 12) / 3;
        button(c, rx, by, bw, 16, "сбросить HWID", false,
                () -> auth.adminResetHwid(who, done("HWID сброшен")));
        button(c, rx + bw + 6, by, bw, 16, u.banned ? "разбанить" : "забанить", false, () -> {
            // Ban or unban is decided from u.banned as drawn, and the toggle label follows it.
            boolean ban = !u.banned;
            auth.adminBan(who, ban, done(ban ? "забанен" : "разбанен"));
        });
        // A blank plan field sends null, which the hint line below says removes every
        // subscription.
        button(c, rx + (bw + 6) * 2, by, bw, 16, "отозвать", false,
                () -> auth.adminRevoke(who, gPlan.text.isBlank() ? null : gPlan.text.trim(), done("подписка отозвана")));

        Gfx.text(c, "подписка (тариф пуст — «отозвать» снимает все)", rx, by + 22, DIM);
        // Days that are empty or not a number become 0 through num, which the field's placeholder
        // marks as forever.
        Runnable grant = () -> {
            if (gPlan.text.isBlank()) say("укажи тариф", true);
            else auth.adminGrant(who, gPlan.text.trim(), num(gDays.text), done("подписка выдана"));
        };
        input(c, gPlan, rx, by + 32, 90, grant);
        input(c, gDays, rx + 96, by + 32, 110, grant);
        button(c, rx + 212, by + 32, Math.max(40, rw - 212), 16, "выдать", false, grant);

        Gfx.text(c, "лицензия на сервер", rx, by + 54, DIM);
        // Bot and day counts that cannot be parsed are sent as 0.
        Runnable lic = () -> {
            if (lServer.text.isBlank()) say("укажи сервер", true);
            else auth.adminLicense(who, lServer.text.trim(), num(lBots.text), num(lDays.text), done("лицензия выдана"));
        };
        input(c, lServer, rx, by + 64, 100, lic);
        input(c, lBots, rx + 106, by + 64, 44, lic);
        input(c, lDays, rx + 156, by + 64, 50, lic);
        button(c, rx + 212, by + 64, Math.max(40, rw - 212), 16, "выдать", false, lic);
    }

    // ── админка: ключи и заказы ──────────────────────────────────────────────

    private void keys(class_332 c, int x, int y, int w) {
        AuthApi auth = BotPanelClient.AUTH;
        Gfx.bold(c, "Создать ключи", x, y, TEXT);
        Runnable create = () -> {
            if (kPlan.text.isBlank()) {
                say("укажи тариф", true);
                return;
            }
            // An empty count means one key; text that is not a number gives 0 through num.
            int count = kCount.text.isBlank() ? 1 : num(kCount.text);
            auth.adminCreateKeys(kPlan.text.trim(), num(kDays.text), count, r -> {
                keysText = r;
                // A "! " prefix marks an error reply; the prefix is cut off for the footer but
                // kept in keysText, which then draws red.
                boolean bad = r.startsWith("! ");
                say(bad ? r.substring(2) : "ключи созданы", bad);
            });
        };
        input(c, kPlan, x, y + 12, 110, create);
        input(c, kDays, x + 116, y + 12, 70, create);
        input(c, kCount, x + 192, y + 12, 60, create);
        button(c, x + 258, y + 12, 80, 16, "создать", false, create);
        // Only the first three wrapped lines of the reply are shown.
        List<String> kl = wrap(keysText, w);
        for (int i = 0; i < Math.min(3, kl.size()); i++)
            Gfx.text(c, kl.get(i), x, y + 34 + i * 11, keysText.startsWith("! ") ? Gfx.BAN : TEXT);

        List<AuthApi.Order> orders = auth.getAdminOrders();
        int oy = y + 72;
        Gfx.bold(c, "Заказы (" + orders.size() + ")", x, oy, TEXT);
        button(c, x + 90, oy - 3, 60, 14, "обновить", false, this::loadAdmin);
        if (orders.isEmpty()) Gfx.text(c, "заказов нет", x, oy + 16, DIM);
        // At most eight orders are listed; the Telegram name and the plan are added only when they
        // are not empty.
        for (int i = 0; i < Math.min(8, orders.size()); i++) {
            AuthApi.Order o = orders.get(i);
            String line = o.username + (o.tg.isEmpty() ? "" : " (" + o.tg + ")") + "  ·  " + or(o.serverTitle, o.server)
                    + "  ·  ботов " + o.bots + "  ·  " + (o.forever ? "навсегда" : o.days + " дн.")
                    + (o.plan.isEmpty() ? "" : "  ·  " + o.plan) + "  ·  " + o.stars + "★  ·  " + o.status
                    + (o.licenseActive ? ", активна" : "") + "  ·  " + date(o.paidAt);
            Gfx.text(c, Gfx.ellipsize(line, w), x, oy + 16 + i * 12, TEXT);
        }
    }

    // ── мелочи ───────────────────────────────────────────────────────────────

    private void button(class_332 c, int x, int y, int w, int h, String label, boolean lit, Runnable action) {
        // The animation key joins the label and the position so each button keeps its own state.
        // The && binds first, so lit keeps a button highlighted, and hover counts only for a
        // button with an action.
        float k = anim(label + "@" + x + "," + y, lit || action != null && hover(x, y, w, h), 0.15f);
        Gfx.roundBorder(c, x, y, w, h, 5, Gfx.lerp(0xC0202030, 0xE0402C78, k), Gfx.lerp(0x40FFFFFF, Gfx.ACCENT_A, k));
        Gfx.centered(c, label, x + w / 2, y + h / 2 - 4, action == null ? DIM : TEXT);
        if (action != null) zone(x, y, w, h, action);
    }

    private void say(String text, boolean error) {
        msg = text;
        err = error;
    }

    /** Колбэк AuthApi: null — успех (сообщение не меняется), иначе текст ошибки. */
    private void result(String e) {
        // null means success and leaves the current message unchanged, so any earlier progress
        // text stays.
        if (e != null) say(e, true);
    }

    /**
     * Builds a callback that shows ok on success or the error text in red.
     */
    private Consumer<String> done(String ok) {
        return e -> say(e == null ? ok : e, e != null);
    }

    private static String license(AuthApi.License l) {
        // Uses the server title when present, otherwise server:port, and adds a mark for an
        // inactive licence.
        return or(l.serverTitle, l.server + ":" + l.port) + ", ботов " + l.bots + ", до " + date(l.expiresAt)
                + (l.active ? "" : " (неактивна)");
    }

    private static String date(long ms) {
        // Zero or negative times show as a dash; others are formatted day.month.year in the JVM's
        // default time zone.
        return ms <= 0 ? "—" : new SimpleDateFormat("dd.MM.yyyy").format(new Date(ms));
    }

    private static String or(String s, String fallback) {
        return s == null || s.isEmpty() ? fallback : s;
    }

    private static int num(String s) {
        try {
            // Surrounding spaces are ignored, and anything that does not parse gives 0; negative
            // numbers pass through unchanged.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Greedy word wrap on single spaces: a word that would push the line past w starts a new line,
     * and a word longer than w stays whole on its own line. An empty string yields no lines, so an
     * empty keysText draws nothing.
     */
    private static List<String> wrap(String s, int w) {
        List<String> out = new ArrayList<>();
        String line = "";
        for (String word : s.split(" ")) {
            String t = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && Gfx.width(t) > w) {
                out.add(line);
                line = word;
            } else {
                line = t;
            }
        }
        if (!line.isEmpty()) out.add(line);
        return out;
    }
}
