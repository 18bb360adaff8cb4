package com.drabeno.ui;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;

import net.minecraft.class_1041;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;

import org.joml.Matrix3x2fStack;
import org.joml.Matrix4f;

/**
 * Rendering helpers: rounded rects, gradients, glows and scaled text. Works on
 * both GUI matrix-stack variants (PoseStack and Matrix3x2fStack) via reflection.
 */
public final class Gfx {

    // Palette
    public static final int ACCENT_A = 0xFF8B5CFF;
    public static final int ACCENT_B = 0xFFC7A6FF;
    public static final int BAN      = 0xFFFF4B4B;
    public static final int SPEC     = 0xFFFFD447;
    public static final int TEXT     = 0xFFF1F1F6;
    public static final int MUTED    = 0xFF8A8A9E;

    // Text styles bound to the mod's own fonts (assets botpanel/font/).
    public static class_2583 UI   = font("ui");
    public static class_2583 BOLD = font("ui_bold");
    private static class_2583 IMG = font("img");
    private static Boolean fontsOk = null;

    /** Checks once whether the mod's font resources exist; falls back to vanilla styles if not. */
    public static void checkFonts() {
        // null means not yet checked, so the lookup runs only once.
        if (fontsOk != null) return;
        try {
            fontsOk = class_310.method_1551().method_1478()
                .method_14486(class_2960.method_60655("botpanel", "font/ui.json")).isPresent();
        } catch (Throwable t) {
            fontsOk = false;
        }
        // Replacing the styles affects only components built afterwards.
        if (!fontsOk) {
            UI = class_2583.field_24360;
            BOLD = class_2583.field_24360.method_10982(true);
            IMG = class_2583.field_24360;
        }
    }

    /** True once the font check has found the mod's fonts missing. */
    public static boolean noGlyphs() {
        // Returns false while the check hasn't run, because fontsOk is still null.
        return Boolean.FALSE.equals(fontsOk);
    }

    // ---- Icon system: sprites drawn straight from the atlas textures.
    /**
     * Draws the icon for code point {@code cp}, emoji plane (0xE420+) or icons (0xE400+),
     * centered at (cx,cy) at {@code size}px. Returns false if the sprite could not be drawn.
     */
    public static boolean icon(class_332 g, int cp, int cx, int cy, int size, int color) {
        // Code points from 0xE420 index the emoji sheet from 0, so 0xE423 is entry 3. Lower values
        // index the icon sheet from 0xE400.
        if (cp >= 0xE420)
            return Sprite.draw(g, "/assets/botpanel/textures/font/emoji.png",
                cp - 0xE420, 16, cx - size / 2f, cy - size / 2f, size, size, color);
        return Sprite.draw(g, "/assets/botpanel/textures/font/icons.png",
            cp - 0xE400, 10, cx - size / 2f, cy - size / 2f, size, size, color);
    }

    /** Draws the logo glyph (128px native) at (x,y) scaled to size. False if fonts are unavailable. */
    public static boolean logo(class_332 g, float x, float y, float size, int argb) {
        if (noGlyphs()) return false;
        // The glyph is 128px native, so size 32 gives scale 0.25.
        float scale = size / 128f;
        scaled(g, x, y, scale, () -> text(g, "\ue300", 0, 0, argb, false, IMG));
        return true;
    }

    private Gfx() {}

    private static final long START = System.nanoTime();

    /** Render-time, seconds (millisecond resolution to avoid f32 jitter). */
    public static float now() {
        // Counted from class load, so the float stays small after days of uptime; whole
        // milliseconds are taken as a long before the float conversion.
        return ((System.nanoTime() - START) / 1_000_000L) / 1000f;
    }

    public static int alpha(int argb, float factor) {
        // The factor may push alpha out of range, so it is clamped to 0..255. Example: alpha 128
        // with factor 0.5 gives 64.
        int a = Math.max(0, Math.min(255, (int) (((argb >>> 24) & 0xFF) * factor)));
        return (a << 24) | (argb & 0xFFFFFF);
    }

    /** Linear blend per channel. t in [0,1]. */
    public static int lerp(int c1, int c2, float t) {
        t = Math.max(0f, Math.min(1f, t));
        int a1 = (c1 >>> 24) & 0xFF, r1 = (c1 >> 16) & 0xFF, g1 = (c1 >> 8) & 0xFF, b1 = c1 & 0xFF;
        int a2 = (c2 >>> 24) & 0xFF, r2 = (c2 >> 16) & 0xFF, g2 = (c2 >> 8) & 0xFF, b2 = c2 & 0xFF;
        // Each channel is truncated. Example: blue 0 to 255 at t=0.5 gives 127.
        return (((int) (a1 + (a2 - a1) * t)) << 24)
             | (((int) (r1 + (r2 - r1) * t)) << 16)
             | (((int) (g1 + (g2 - g1) * t)) << 8)
             | ((int) (b1 + (b2 - b1) * t));
    }

    // Easing curves
    public static float easeOut(float t) {
        t = Math.max(0f, Math.min(1f, t));
        // Cubic ease-out: t=0.5 gives 0.875.
        return 1f - (1f - t) * (1f - t) * (1f - t);
    }
    public static float easeOutBack(float t) {
        t = Math.max(0f, Math.min(1f, t));
        float c1 = 1.70158f, c3 = c1 + 1f;
        // Overshoots 1 before settling: t=0 gives 0 and t=1 gives 1.
        return 1f + c3 * (float) Math.pow(t - 1f, 3) + c1 * (float) Math.pow(t - 1f, 2);
    }

    /** Straight-alpha single fill. Width/height in gui units. */
    public static void rect(class_332 g, int x, int y, int w, int h, int argb) {
        // Fully transparent or empty boxes draw nothing.
        if (((argb >>> 24) & 0xFF) == 0 || w <= 0 || h <= 0) return;
        box(g, x, y, x + w, y + h, argb);
    }

    /** Fill by corners: on the old GUI with fonts present it draws the solid
     *  glyph, otherwise a plain fill. */
    public static void box(class_332 g, int x1, int y1, int x2, int y2, int argb) {
        // Alpha below 8 always takes the plain fill call.
        if ((argb >>> 24) >= 8 && oldGui(g) && !noGlyphs())
            solid(g, x1, y1, x2 - x1, y2 - y1, argb);
        else
            g.method_25294(x1, y1, x2, y2, argb);
    }
    /** Solid fill by drawing the 16px solid glyph scaled to the box. */
    private static void solid(class_332 g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) return;
        Object m = matrices(g);
        class_2561 one = glyphText(0xE204);
        if (m instanceof Matrix3x2fStack s) {
            // The solid glyph is 16px, so w=48 gives a scale of 3.
            s.pushMatrix(); s.translate(x, y); s.scale(w / 16f, h / 16f);
            drawText(g, one, 0, 0, argb, false); s.popMatrix();
        } else if (m instanceof class_4587 ps) {
            ps.method_22903(); ps.method_46416(x, y, 0f); ps.method_22905(w / 16f, h / 16f, 1f);
            drawText(g, one, 0, 0, argb, false); ps.method_22909();
        } else {
            g.method_25294(x, y, x + w, y + h, argb);
        }
    }
    /** Paints one corner glyph at (x,y) scaled. */
    private static void corner(class_332 g, int cp, int x, int y, float s, int argb) {
        class_2561 c = glyphText(cp);
        scaled(g, x, y, s, () -> drawText(g, c, 0, 0, argb, false));
    }
    /** Cached components for the four corner glyphs and the solid glyph. */
    private static final class_2561[] GLYPHS = new class_2561[5];
    private static Boolean oldGui;
    static boolean oldGui(class_332 g) {
        // Decided once on the first call, then reused for every later draw.
        if (oldGui == null) oldGui = matrices(g) instanceof class_4587;
        return oldGui;
    }
    private static class_2561 glyphText(int cp) {
        // Only 0xE200..0xE204 fit the five-slot cache; any other code point throws. Each component
        // keeps the IMG style it was built with.
        int i = cp - 0xE200;
        if (GLYPHS[i] == null)
            GLYPHS[i] = styled(new String(Character.toChars(cp)), IMG);
        return GLYPHS[i];
    }

    /** Rounded box, drawn in physical pixels. */
    public static void round(class_332 g, int x, int y, int w, int h, int r, int argb) {
        if (((argb >>> 24) & 0xFF) == 0 || w <= 0 || h <= 0) return;
        // Radius is capped at half the shorter side. Example: w=20, h=10, r=8 gives r=5.
        r = Math.min(r, Math.min(w, h) / 2);
        if (r > 0 && ((argb >>> 24) & 0xFF) >= 8) {
            int s = Math.max(1, guiScale());
            int rr = Math.min(r, Math.min(w, h) / 2);
            if (s == 1) { roundPx(g, x, y, w, h, rr, argb); return; }
            // Physical-pixel spec. Example: w=40 at scale 3 becomes 120px, drawn under a 1/3 scale
            // so it still spans 40 GUI units.
            int fw = w * s, fh = h * s, fr = rr * s; // physical-pixel spec
            scaled(g, x, y, 1f / s, () -> roundPx(g, 0, 0, fw, fh, fr, argb));
            return;
        }
        // Corner-glyph composite (same condition as above, so never reached).
        if (r > 0 && ((argb >>> 24) & 0xFF) >= 8) {
            box(g, x + r, y, x + w - r, y + h, argb);     // center
            box(g, x, y + r, x + r, y + h - r, argb);     // left
            box(g, x + w - r, y + r, x + w, y + h - r, argb); // right
            float s = r / 16f; // corner glyph is 16px
            corner(g, 0xE200, x, y, s, argb);
            corner(g, 0xE201, x + w - r, y, s, argb);
            corner(g, 0xE202, x, y + h - r, s, argb);
            corner(g, 0xE203, x + w - r, y + h - r, s, argb);
            return;
        }
        box(g, x, y, x + w, y + h, argb);
    }

    /** Rounded fill in raw pixels: full-width stripes + scanline circle edges
     *  with an alpha-blended rim pixel. */
    private static void roundPx(class_332 g, int x, int y, int w, int h, int r, int argb) {
        r = Math.min(r, Math.min(w, h) / 2);
        if (r <= 0) { g.method_25294(x, y, x + w, y + h, argb); return; }
        // Middle band only. The loop fills the top and bottom r rows.
        g.method_25294(x, y + r, x + w, y + h - r, argb);
        for (int i = 0; i < r; i++) {
            // dy is the distance from the circle centre to the middle of row i. inset is how far
            // the arc sits from the box edge on that row. Example: r=4, i=0 gives dy=3.5,
            // inset≈2.064, full=3, cov≈0.936.
            double dy = r - i - .5, inset = r - Math.sqrt(Math.max(0, (double) r * r - dy * dy));
            int full = (int) Math.ceil(inset); // rows may begin one px out...
            g.method_25294(x + full, y + i, x + w - full, y + i + 1, argb);
            g.method_25294(x + full, y + h - i - 1, x + w - full, y + h - i, argb);
            float cov = (float) (full - inset); // ...the remainder rides on the edge
            // full>0 keeps the rim pixel inside the box. Coverage at or below 0.03 is skipped as
            // invisible.
            if (full > 0 && cov > .03f) {
                int rim = alpha(argb, cov);
                g.method_25294(x + full - 1, y + i, x + full, y + i + 1, rim);
                g.method_25294(x + w - full, y + i, x + w - full + 1, y + i + 1, rim);
                g.method_25294(x + full - 1, y + h - i - 1, x + full, y + h - i, rim);
                g.method_25294(x + w - full, y + h - i - 1, x + w - full + 1, y + h - i, rim);
            }
        }
    }

    /** One physical pixel high horizontal line. */
    public static void hairline(class_332 g, int x, int y, int w, int color) {
        int s = guiScale();
        // Coordinates are multiplied by the scale and drawn under 1/scale, so a height of 1 is one
        // physical pixel.
        scaled(g, 0, 0, 1f / s, () -> box(g, x * s, y * s, (x + w) * s, y * s + 1, color));
    }

    /** 1-physical-pixel rectangular outline. */
    public static void outline(class_332 g, int x, int y, int w, int h, int color) {
        int s = guiScale();
        scaled(g, 0, 0, 1f / s, () -> {
            int X = x * s, Y = y * s, W = w * s, H = h * s;
            box(g, X, Y, X + W, Y + 1, color);
            box(g, X, Y + H - 1, X + W, Y + H, color);
            // The side edges skip the top and bottom rows so translucent corners aren't blended
            // twice.
            box(g, X, Y + 1, X + 1, Y + H - 1, color);      // left (inset)
            box(g, X + W - 1, Y + 1, X + W, Y + H - 1, color); // right (inset)
        });
    }

    /** Horizontal gradient, straight alpha, drawn 2px at a time. */
    public static void hGradient(class_332 g, int x, int y, int w, int h, int left, int right) {
        int step = 2;
        for (int i = 0; i < w; i += step) {
            int cw = Math.min(step, w - i);
            // The first stripe takes the left colour. w<=1 avoids dividing by zero.
            float t = w <= 1 ? 0 : (float) i / (w - 1);
            rect(g, x + i, y, cw, h, lerp(left, right, t));
        }
    }

    /** Vertical gradient. */
    public static void vGradient(class_332 g, int x, int y, int w, int h, int top, int bottom) {
        g.method_25296(x, y, x + w, y + h, top, bottom);
    }

    /** ACCENT_A<->B travelling gradient bar. */
    public static void accentBar(class_332 g, int x, int y, int w, int h, float a) {
        float t = now();
        int step = 2;
        for (int i = 0; i < w; i += step) {
            // Phase advances 0.035 rad per pixel at 2.2 rad/s, and p stays within 0..1.
            float p = (float) (0.5 + 0.5 * Math.sin(t * 2.2 + i * 0.035));
            rect(g, x + i, y, Math.min(step, w - i), h, alpha(lerp(ACCENT_A, ACCENT_B, p), a));
        }
    }

    /** Rounded fill with a 1-physical-pixel inner border. */
    public static void roundBorder(class_332 g, int x, int y, int w, int h, int r, int fill, int border) {
        int s = Math.max(1, guiScale());
        int rr = Math.min(r, Math.min(w, h) / 2);
        int fw = w * s, fh = h * s, fr = rr * s;
        scaled(g, x, y, 1f / s, () -> {
            // A border with alpha below 4 is skipped and the fill takes the full size.
            if (((border >>> 24) & 0xFF) >= 4) {
                roundPx(g, 0, 0, fw, fh, fr, border);
                // The fill is inset by one pixel with its radius reduced by one, so the two arcs
                // stay concentric.
                roundPx(g, 1, 1, fw - 2, fh - 2, Math.max(0, fr - 1), fill); // 1px ring
            } else {
                roundPx(g, 0, 0, fw, fh, fr, fill);
            }
        });
    }

    /** Soft glow behind an element (5 falloff rectangles, low alpha). */
    public static void glow(class_332 g, int x, int y, int w, int h, int color, float strength) {
        strength = Math.max(0f, Math.min(1f, strength));
        if (strength < 0.01f) return;
        for (int i = 5; i >= 1; i--) {
            // Outer rings are drawn first and faintest. At strength 1, i=5 gives ≈0.017 and i=1
            // gives ≈0.083, and the overlaps add up toward the centre.
            int a = alpha(color, 0.05f * strength * (6 - i) / 3f);
            if (((a >>> 24) & 0xFF) == 0) continue;
            g.method_25294(x - i * 2, y - i * 2, x + w + i * 2, y + h + i * 2, a);
        }
    }

    /** Draw the avatar glyph (16px native) scaled into a square. */
    public static void avatar(class_332 g, int x, int y, int size, float alpha) {
        glyph(g, 0xE000, x, y, size / 16f, alpha);
    }

    /** The 8x8 background (64 glyphs), scaled to cover the area and clipped to it. */
    public static void background(class_332 g, int x, int y, int w, int h, float alpha) {
        // The tiles form a square covering the larger side, centred, with the excess clipped.
        // Example: 300x200 gives oy=y-50 and tiles of 37.5.
        int side = Math.max(w, h);
        int ox = x - (side - w) / 2, oy = y - (side - h) / 2;
        float tile = side / 8f;
        scissor(g, x, y, x + w, y + h);
        for (int ry = 0; ry < 8; ry++)
            for (int rx = 0; rx < 8; rx++)
                glyph(g, 0xE100 + ry * 8 + rx, ox + rx * tile, oy + ry * tile, tile / 16f, alpha);
        unscissor(g);
    }

    /** Positioned glyph draw through the img font, white with the given alpha. */
    private static void glyph(class_332 g, int cp, float x, float y, float scale, float alpha) {
        class_2561 c = styled(new String(Character.toChars(cp)), IMG);
        scaled(g, x, y, scale, () -> drawText(g, c, 0, 0, alpha(0xFFFFFFFF, alpha), false));
    }

    // ---- Text ----

    /** A literal component with the given style. */
    public static class_2561 styled(String s, class_2583 style) {
        return class_2561
            .method_43470(s).method_10862(style);
    }
    public static int width(String s) { return width(s, UI); }
    public static int width(String s, class_2583 style) {
        return class_310.method_1551().field_1772.method_27525(styled(s, style));
    }

    public static void text(class_332 g, String s, int x, int y, int argb, boolean shadow) {
        text(g, s, x, y, argb, shadow, UI);
    }
    public static void text(class_332 g, String s, int x, int y, int argb) {
        text(g, s, x, y, argb, false, UI);
    }
    public static void bold(class_332 g, String s, int x, int y, int argb) {
        text(g, s, x, y, argb, false, BOLD);
    }
    public static void text(class_332 g, String s, int x, int y, int argb, boolean shadow,
            class_2583 style) {
        // Near-transparent or empty strings draw nothing.
        if (((argb >>> 24) & 0xFF) < 8 || s.isEmpty()) return;
        class_2561 c = styled(s, style);
        // While deferring under a PoseStack, queue the glyphs with a copy of
        // the current matrix so they can be drawn later in submission order.
        if (deferring && matrices(g) instanceof class_4587 ps) {
            // The matrix is copied because the stack's live matrix keeps changing after this call.
            // A stored reference would flush with whatever transform is current at that point.
            queue.add(new Pending(c, new Matrix4f(ps.method_23760().method_23761()), x, y, argb, shadow));
            return;
        }
        drawText(g, c, x, y, argb, shadow);
    }

    private record Pending(class_2561 t, Matrix4f m, int x, int y, int color, boolean shadow) {}
    private static final ArrayList<Pending> queue = new ArrayList<>();
    private static boolean deferring;
    private static final String WARM =
        "оеаинтсрвлкмдпуяыьгзбчйхжшюцщэфъё ОЕАИНТСРВЛКМДПУЯЫЬГЗБЧЙХЖШЮЦЩЭФЪЁ"
        + "0123456789.,:-–—•→←/()%+«»!?…eatoinsrhldcumfpgwybvkxjqzEATOINSRHLDCUMFPGWYBVKXJQZ_[]@#<>=";
    /** Frame start: clears the queue, enables deferring under a PoseStack and,
     *  at most every 5 seconds, warms the glyphs with an off-screen draw so the
     *  first real draws don't hit fresh atlas uploads. */
    public static void begin(class_332 g) {
        queue.clear();
        // Text is queued only under the PoseStack layout.
        deferring = matrices(g) instanceof class_4587;
        // Warms on the first frame, because warmAt starts at -100. Also warms again if the clock
        // reads earlier than the last warm.
        if (now() - warmAt > 5f || now() < warmAt) warm(g);
    }

    /** Every img glyph the UI uses, drawn by warm(). Precomputed once. */
    private static String buildWarmImg() {
        StringBuilder sb = new StringBuilder();
        sb.appendCodePoint(0xE000);             // avatar
        for (int i = 0; i < 64; i++)            // 8x8 background
            sb.appendCodePoint(0xE100 + i);
        for (int i = 0; i < 5; i++)             // four corners + solid
            sb.appendCodePoint(0xE200 + i);
        return sb.toString();
    }
    private static final String WARM_IMG = buildWarmImg();

    private static float warmAt = -100f;
    private static void warm(class_332 g) {
        warmAt = now();
        // Drawn far off-screen so nothing shows.
        drawText(g, styled(WARM_IMG, IMG), -30000, -30000, 0xFFFFFFFF, false);
        drawText(g, styled(WARM, UI), -30000, -30000, 0xFFFFFFFF, false);
        drawText(g, styled(WARM, BOLD), -30000, -30000, 0xFFFFFFFF, false);
    }
    /** Draws queued glyphs with their recorded matrices (PoseStack only);
     *  the queue is always cleared. */
    public static void flush(class_332 g) {
        if (queue.isEmpty()) return;
        if (matrices(g) instanceof class_4587 ps) {
            for (Pending p : queue) {
                ps.method_22903();
                // The freshly pushed entry is overwritten with the recorded transform. The pop
                // below restores the caller's matrix.
                ps.method_23760().method_23761().set(p.m);
                drawText(g, p.t, p.x, p.y, p.color, p.shadow);
                ps.method_22909();
            }
            queue.clear();
        } else {
            // Under the other stack nothing is ever queued, so clearing loses nothing.
            queue.clear();
        }
    }

    /** Frame end: draws queued glyphs and stops deferring. */
    public static void end(class_332 g) {
        flush(g);
        deferring = false;
    }

    /** Enables a scissor. Flushes first so queued text drawn before the clip
     *  isn't clipped by it. */
    public static void scissor(class_332 g, int x1, int y1, int x2, int y2) {
        // Queued text is flushed first so the new clip doesn't apply to text queued earlier.
        flush(g);
        g.method_44379(x1, y1, x2, y2);
    }
    /** Pops a scissor, flushing its children before it deactivates. */
    public static void unscissor(class_332 g) { flush(g); g.method_44380(); }

    /** Centered text around cx. */
    public static void centered(class_332 g, String s, int cx, int y, int argb) {
        text(g, s, cx - width(s) / 2, y, argb);
    }

    /** Per-character travelling colour shimmer between c1 and c2 in the bold font. */
    public static void gradientText(class_332 g, String s, int x, int y, int c1, int c2, float alpha, boolean shadow) {
        float t = Gfx.now();
        int cx = x;
        for (int i = 0; i < s.length(); i++) {
            String ch = s.substring(i, i + 1);
            float p = (float) (0.5 + 0.5 * Math.sin(t * 3f - i * 0.45));
            Gfx.text(g, ch, cx, y, alpha(lerp(c1, c2, p), alpha), shadow, BOLD);
            cx += width(ch, BOLD);
        }
    }

    /** Ellipsize a string to a max pixel width. */
    public static String ellipsize(String s, int maxW) {
        if (Gfx.width(s) <= maxW) return s;
        String e = "…";
        while (s.length() > 1 && Gfx.width(s + e) > maxW) s = s.substring(0, s.length() - 1);
        return s + e;
    }

    /** Typewriter: visible prefix of s as f goes 0->1. */
    public static String typewriter(String s, float f) {
        // ceil shows a character as soon as f>0, and f outside 0..1 is clamped.
        int n = Math.max(0, Math.min(s.length(), (int) Math.ceil(s.length() * f)));
        return s.substring(0, n);
    }

    /**
     * Runs {@code body} translated to (x,y) and scaled by {@code scale} on
     * either matrix-stack type. Runs unscaled if no stack is found.
     */
    public static void scaled(class_332 g, float x, float y, float scale, Runnable body) {
        Object m = matrices(g);
        if (m instanceof Matrix3x2fStack s) {
            s.pushMatrix();
            s.translate(x, y);
            s.scale(scale, scale);
            // Pop runs even if the body throws, keeping the stack balanced.
            try { body.run(); } finally { s.popMatrix(); }
        } else if (m instanceof class_4587 p) {
            p.method_22903();
            p.method_46416(x, y, 0f);
            p.method_22905(scale, scale, 1f);
            try { body.run(); } finally { p.method_22909(); }
        } else {
            body.run(); // unknown layout: draw unscaled rather than corrupt the stack
        }
    }

    /**
     * Translates subsequent draws by (x,y) until {@link #pop}. Returns true if
     * applied.
     */
    public static boolean push(class_332 g, float x, float y) {
        Object m = matrices(g);
        if (m instanceof Matrix3x2fStack s) { s.pushMatrix(); s.translate(x, y); return true; }
        if (m instanceof class_4587 p) { p.method_22903(); p.method_46416(x, y, 0f); return true; }
        // When false, nothing was pushed. pop then does nothing as long as the stack type is still
        // unknown.
        return false;
    }

    public static void pop(class_332 g) {
        Object m = matrices(g);
        if (m instanceof Matrix3x2fStack s) s.popMatrix();
        else if (m instanceof class_4587 p) p.method_22909();
    }

    /**
     * GUI scale factor (physical pixels per GUI unit), clamped to at least 1.
     */
    public static int guiScale() {
        class_1041 w = class_310.method_1551().method_22683();
        int ww = w.method_4486();
        // Ratio of the two window widths, rounded. Example: 1920/640 gives 3. A zero width returns
        // 1.
        return ww <= 0 ? 1 : Math.max(1, Math.round((float) w.method_4489() / ww));
    }

    /** Finds the matrix stack getter on the GUI class by return type. */
    private static Object matrices(class_332 g) {
        try {
            if (matricesGetter == null) {
                // Takes the first public parameterless method returning either stack type. A found
                // getter is cached; if none is found, the search repeats on every call.
                for (Method m : class_332.class.getMethods()) {
                    if (m.getParameterCount() == 0
                        && (m.getReturnType() == class_4587.class
                            || m.getReturnType() == Matrix3x2fStack.class)) {
                        matricesGetter = m;
                        break;
                    }
                }
            }
            return matricesGetter != null ? matricesGetter.invoke(g) : null;
        } catch (Exception e) {
            return null;
        }
    }
    private static Method matricesGetter;

    // ---- Reflection text draw ----
    private static void drawText(class_332 g, class_2561 c, int x, int y, int color, boolean shadow) {
        try {
            if (drawText == null) {
                // The 6-arg (font, text, x, y, color, shadow) draw method.
                for (Method m : class_332.class.getMethods()) {
                    Class<?>[] p = m.getParameterTypes();
                    // The first method with exactly this parameter list is kept.
                    if (p.length == 6 && p[0] == class_327.class
                        && p[1] == class_2561.class && p[2]==int.class && p[3]==int.class
                        && p[4]==int.class && p[5]==boolean.class) {
                        MethodHandles.Lookup lk = MethodHandles.publicLookup();
                        MethodType md = MethodType.methodType(void.class,
                            class_332.class, class_327.class, class_2561.class,
                            int.class, int.class, int.class, boolean.class);
                            // asType fixes the handle's shape to (GUI, font, text, int, int, int,
                            // boolean) returning void. Any return value of the found method is
                            // discarded.
                            drawText = lk.unreflect(m).asType(md);
                            break;
                    }
                }
            }
            // invokeExact needs the call-site types to match the adapted handle exactly. A mismatch
            // throws, the catch swallows it, and the text silently doesn't draw.
            if (drawText != null) drawText.invokeExact(g, class_310.method_1551().field_1772, c, x, y, color, shadow);
        } catch (Throwable ignored) {}
    }
    private static MethodHandle drawText;

    // Style with the mod's own font (assets/botpanel/font/). Version-safe lookup.
    private static class_2583 font(String file) {
        class_2960 id = class_2960.method_60655("botpanel", file);
        try {
            // Uses the first one-argument style method that either takes the id directly or takes
            // an interface. For an interface, it looks for a nested implementation with an id
            // constructor.
            for (Method m : class_2583.class.getMethods()) {
                if (m.getReturnType() == class_2583.class
                    && m.getParameterCount() == 1) {
                    Class<?> p = m.getParameterTypes()[0];
                    if (p == class_2960.class)
                        return (class_2583) m.invoke(class_2583.field_24360, id);
                    if (p.isInterface()) // font description interface → implementation ctor taking the id
                        for (Class<?> fc : p.getClasses())
                            if (p.isAssignableFrom(fc))
                                try {
                                    Constructor<?> c = fc.getConstructor(class_2960.class);
                                    return (class_2583) m.invoke(
                                        class_2583.field_24360, c.newInstance(id));
                                } catch (NoSuchMethodException ignored) {}
                }
            }
        } catch (Exception ignored) {}
        // Any failure leaves the plain default style.
        return class_2583.field_24360; // vanilla glyphs only
    }
}
