/*
 * Draws the mod's own loading overlay and holds the logo routine that KarenIntro also uses. render
 * clamps progress and fade to 0..1 and puts all drawing between Gfx.begin and Gfx.end, with end in
 * finally so it runs even if a draw call throws.
 */
package com.drabeno;

import com.drabeno.ui.Gfx;

import net.minecraft.class_332;

/** Свой экран загрузки: рисуется поверх ванильного (SplashOverlayMixin). */
public class KarenLoading {

    /** progress — 0..1, fade — от 1 до 0, пока оверлей исчезает. */
    public static void render(class_332 c, int width, int height, float progress, float fade) {
        float a = Math.max(0f, Math.min(1f, fade));
        // Below 0.01 alpha nothing is drawn at all, not even begin and end.
        if (a <= 0.01f) return;
        float p = Math.max(0f, Math.min(1f, progress));
        Gfx.checkFonts();
        Gfx.begin(c);
        try {
            Gfx.vGradient(c, 0, 0, width, height, Gfx.alpha(0xFF0B0A12, a), Gfx.alpha(0xFF1B1230, a));
            int cx = width / 2, cy = height / 2;
            // The logo height is a quarter of the screen height, kept within 40..90; a
            // 240-pixel-high screen gives 60.
            float lh = Math.max(40f, Math.min(90f, height / 4f));
            logo(c, cx, cy - 14 - lh, lh, a);
            String name = "Karen Client";
            Gfx.scaled(c, cx - Gfx.width(name, Gfx.BOLD) * 0.75f, cy - 8, 1.5f,
                    () -> Gfx.gradientText(c, name, 0, 0, 0xFFFFFFFF, Gfx.ACCENT_B, a, false));

            // полоса прогресса
            int bw = Math.min(220, width - 60), bx = cx - bw / 2, by = cy + 22;
            Gfx.round(c, bx, by, bw, 6, 3, Gfx.alpha(0x40FFFFFF, a));
            // A load at 0.5 on the full 220-pixel bar gives a 110-pixel fill; a zero fill skips
            // the accent bar entirely.
            int fw = Math.round(bw * p);
            if (fw > 0) Gfx.accentBar(c, bx, by, fw, 6, a);
            Gfx.centered(c, "загрузка  " + Math.round(p * 100) + "%", cx, by + 12, Gfx.alpha(Gfx.MUTED, a));
        } finally {
            Gfx.end(c);
        }
    }

    /**
     * Логотип по центру cx, верх — top, высота size. Без шрифтов мода (глифа логотипа нет)
     * рисуется простой знак: скруглённый квадрат с буквой K.
     */
    static void logo(class_332 c, int cx, float top, float size, float a) {
        Gfx.glow(c, cx - (int) (size * 0.6f), (int) top + 6, (int) (size * 1.2f), (int) size - 12, Gfx.ACCENT_A, 0.35f * a);
        // When Gfx.logo returns true the glyph was drawn, so the fallback square is skipped.
        if (Gfx.logo(c, cx - size * 256f / 230f / 2f, top, size, Gfx.alpha(0xFFFFFFFF, a))) return;
        int s = (int) (size * 0.7f);
        Gfx.round(c, cx - s / 2, (int) (top + (size - s) / 2), s, s, s / 4, Gfx.alpha(Gfx.ACCENT_A, a));
        // k scales the letter to the square; size 80 gives s = 56 and k = 3.5.
        float k = s / 16f;
        Gfx.scaled(c, cx - Gfx.width("K", Gfx.BOLD) * k / 2f, top + size / 2f - 4 * k, k,
                () -> Gfx.text(c, "K", 0, 0, Gfx.alpha(0xFFFFFFFF, a), false, Gfx.BOLD));
    }
}
