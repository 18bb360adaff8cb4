/*
 * Draws a full-screen menu every frame: a gradient backdrop with drifting dots, a pulsing logo, a
 * title, five animated buttons, a footer, an account badge and a link that switches to class_442.
 * Every fade-in is timed from openedAt and eased into the alpha a, which most colours are
 * multiplied by. Click areas are registered with zone() while drawing, so a control responds only
 * in frames where it is laid out.
 */
package com.drabeno;

import com.drabeno.ui.Gfx;
import com.drabeno.ui.KScreen;

import net.minecraft.class_155;
import net.minecraft.class_332;
import net.minecraft.class_429;
import net.minecraft.class_442;
import net.minecraft.class_500;
import net.minecraft.class_526;

/** Кастомное полноэкранное меню — полноценная замена ванильному главному меню. */
public class KarenTitle extends KScreen {
    /** Флаг перехода в обычное меню. */
    public static boolean vanilla = false;

    private static final int TEXT = 0xFFEEEAF8, DIM = 0xFF9590AB;
    private static final String VERSION = gameVersion();

    /**
     * Calls getName, then name, by reflection on the method_16673 result. If neither exists or
     * anything throws, the plain fallback string is returned.
     */
    private static String gameVersion() {
        try {
            Object v = class_155.method_16673();
            // имя метода версии различается между версиями игры
            for (String m : new String[]{"getName", "name"}) {
                try { return "Minecraft " + v.getClass().getMethod(m).invoke(v) + "  ·  Karen 2.0"; }
                catch (NoSuchMethodException ignored) {}
            }
        } catch (Throwable ignored) {}
        return "Karen Client 2.0";
    }

    public KarenTitle() { super("Karen Client"); blurWorld = true; }

    @Override protected void draw(class_332 c) {
        // t counts from when the screen opened. a rises to its final value once t reaches 0.5 and
        // stays clamped there.
        float t = Gfx.now() - openedAt, a = Gfx.easeOut(Math.min(t / 0.5f, 1f));

        // градиентный фон
        Gfx.vGradient(c, 0, 0, field_22789, field_22790, Gfx.alpha(0x99060410, a), Gfx.alpha(0xD00D0820, a));
        for (int i = 0; i < 40; i++) {
            // Fractional parts of i times two fixed multipliers give each dot a stable start point
            // in [0,1) on both axes.
            double sx = (i * 0.6180339887) % 1, sy = (i * 0.7548776662) % 1;
            float sp = 4 + (i % 6) * 2;
            // Even dots drift right and odd ones drift left at 0.7 of their speed. Java's % keeps
            // the sign, so negative results are wrapped back onto the screen.
            int px = (int) ((sx * field_22789 + Gfx.now() * sp * (i % 2 == 0 ? 1 : -0.7)) % field_22789);
            if (px < 0) px += field_22789;
            int py = (int) ((sy * field_22790 - Gfx.now() * sp * 0.5) % field_22790);
            if (py < 0) py += field_22790;
            float tw = (float) (0.30 + 0.35 * Math.sin(Gfx.now() * 1.7 + i));
            Gfx.round(c, px, py, 2, 2, 1, Gfx.alpha(i % 3 == 0 ? Gfx.ACCENT_B : Gfx.ACCENT_A, tw * a));
        }

        int cx = field_22789 / 2, bw = Math.min(210, field_22789 - 40), bh = 22, gap = 7;
        int total = 5 * bh + 4 * gap;
        // логотип уменьшается вместе с окном, чтобы кнопки всегда влезали
        int logoH = Math.max(60, Math.min(150, field_22790 - total - 70));
        // Centres the logo, the 26-pixel title band and the button block together. In the 300-high
        // case, top = (300 - 256) / 2 = 22.
        int top = (field_22790 - (logoH + 26 + total)) / 2;

        // логотип
        float lk = Gfx.easeOutBack(Math.min(t / 0.7f, 1f));
        float pulse = (float) (0.8 + 0.2 * Math.sin(Gfx.now() * 2.2));
        float lh = logoH * (0.85f + 0.15f * lk);
        Gfx.glow(c, cx - (int) (lh * 0.6f), top + 6, (int) (lh * 1.2f), (int) lh - 12, Gfx.ACCENT_A, 0.35f * pulse * a);
        // The logo's width is lh * 256 / 230, and half of it is subtracted to centre on cx. The
        // vertical offset keeps the logo centred in the logoH box while it grows.
        Gfx.logo(c, cx - lh * 256f / 230f / 2f, top + (logoH - lh) / 2f, lh, Gfx.alpha(0xFFFFFFFF, a));

        // название
        String name = "Karen Client";
        int ny = top + logoH + 4;
        // At scale 1.5, half the text width is width * 0.75, which centres the title on cx.
        Gfx.scaled(c, cx - Gfx.width(name, Gfx.BOLD) * 0.75f, ny, 1.5f, () -> Gfx.gradientText(c, name, 0, 0, 0xFFFFFFFF, Gfx.ACCENT_B, a, false));

        // кнопки с волной появления
        int by = ny + 22;
        btn(c, 0, cx - bw / 2, by, bw, bh, "Одиночная игра", 0xE42C, () -> field_22787.method_1507(new class_526(this)));
        btn(c, 1, cx - bw / 2, by + (bh + gap), bw, bh, "Сетевая игра", 0xE427, () -> field_22787.method_1507(new class_500(this)));
        btn(c, 2, cx - bw / 2, by + (bh + gap) * 2, bw, bh, "Боты Karen", 0xE42E, () -> field_22787.method_1507(new KarenScreen()));
        // The fourth row holds two buttons. With bw = 210, half = (210 - 7) / 2 = 101.
        int half = (bw - gap) / 2;
        btn(c, 3, cx - bw / 2, by + (bh + gap) * 3, half, bh, "Настройки", 0xE404, () -> field_22787.method_1507(new class_429(this, field_22787.field_1690)));
        btn(c, 4, cx - bw / 2 + half + gap, by + (bh + gap) * 3, half, bh, "Выход", 0xE405, () -> field_22787.method_1592());

        // подпись внизу
        Gfx.text(c, VERSION, 8, field_22790 - 14, Gfx.alpha(DIM, a));
        Gfx.text(c, "by jdoe & Karen", 8, field_22790 - 25, Gfx.alpha(0xFF4E4866, a));

        // аккаунт справа снизу
        AuthApi.Profile p = BotPanelClient.AUTH.getProfile();
        String acc = p.authenticated ? p.username + (p.admin ? "  ·  админ" : "") : "не вошёл — правый Shift";
        int aw = Gfx.width(acc);
        Gfx.round(c, field_22789 - aw - 22, field_22790 - 19, aw + 14, 14, 5, Gfx.alpha(0xCC161226, a));
        Gfx.round(c, field_22789 - aw - 18, field_22790 - 14, 4, 4, 2, p.authenticated ? 0xFF3DDC84 : 0xFF625C78);
        Gfx.text(c, acc, field_22789 - aw - 11, field_22790 - 16, Gfx.alpha(TEXT, a));

        // ссылка на обычное меню
        String van = "обычное меню";
        boolean vh = hover(cx - Gfx.width(van) / 2, field_22790 - 16, Gfx.width(van), 10);
        Gfx.text(c, van, cx - Gfx.width(van) / 2, field_22790 - 15, Gfx.alpha(vh ? TEXT : 0xFF4E4866, a));
        zone(cx - Gfx.width(van) / 2, field_22790 - 16, Gfx.width(van), 10, () -> { vanilla = true; field_22787.method_1507(new class_442()); });
    }

    private void btn(class_332 c, int i, int x, int y, int w, int h, String label, int icon, Runnable action) {
        // Each button starts 0.25 plus 0.06 per index after opening, so index 4 starts at 0.49.
        float t = Gfx.now() - openedAt - 0.25f - i * 0.06f;
        float k = Gfx.easeOutBack(Math.max(0, Math.min(t / 0.4f, 1f)));
        // Before its start, nothing is drawn and no zone is registered, so the button cannot be
        // clicked yet.
        if (k <= 0.001f) return;
        int oy = (int) ((1 - k) * 14);
        float al = Math.min(1f, Math.max(0f, t / 0.25f));
        boolean hv = hover(x, y, w, h);
        float hk = anim("tb" + i, hv, 0.25f);
        int dx = (int) (hk * 3);
        if (hk > 0.02f) Gfx.glow(c, x, y + oy, w, h, Gfx.ACCENT_A, 0.45f * hk);
        Gfx.roundBorder(c, x, y + oy, w, h, 10,
                Gfx.alpha(Gfx.lerp(0xE8171327, 0xF2291F48, hk), al),
                Gfx.alpha(Gfx.lerp(0x30FFFFFF, 0xC08B5CFF, hk), al));
        if (hk > 0.02f) Gfx.round(c, x + 3, y + oy + 5, 2, h - 10, 1, Gfx.alpha(Gfx.ACCENT_B, hk));
        int ix = x + 10 + dx;
        Gfx.icon(c, icon, ix + 5, y + oy + h / 2, 10, Gfx.alpha(0xFFFFFFFF, al));
        Gfx.text(c, label, ix + 15, y + oy + h / 2 - 4, Gfx.alpha(TEXT, al));
        // The zone uses y without oy, so the click area sits at the final position even while the
        // button is still sliding in.
        zone(x, y, w, h, action);
    }

    @Override public boolean method_25422() { return false; }
}
