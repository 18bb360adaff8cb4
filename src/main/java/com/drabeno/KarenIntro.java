/*
 * Shows a black full-screen intro with the logo, a typed-out title and a filling bar, then opens
 * the screen given to the constructor. Every animation is a function of t, the seconds since
 * openedAt. A click, Escape or the time running out all go through finish.
 */
package com.drabeno;

import com.drabeno.ui.Gfx;
import com.drabeno.ui.KScreen;

import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/** Короткое интро с логотипом перед главным меню; клик или Esc — пропустить. */
public class KarenIntro extends KScreen {
    /** Длина интро, секунды. */
    private static final float LENGTH = 2.6f;

    private final class_437 next;
    private boolean done = false;

    public KarenIntro(class_437 next) {
        super("Karen");
        this.next = next;
    }

    @Override protected void draw(class_332 c) {
        float t = Gfx.now() - openedAt;
        // появляется за 0.4 с и гаснет за последние 0.5 с
        float a = Math.min(Gfx.easeOut(t / 0.4f), 1f - Gfx.easeOut((t - (LENGTH - 0.5f)) / 0.5f));
        Gfx.rect(c, 0, 0, field_22789, field_22790, 0xFF000000);
        int cx = field_22789 / 2, cy = field_22790 / 2;

        // The height eases from 64 (80 × 0.8) toward 80 over the first 0.8 s, and a top of cy - 10
        // - lh keeps the logo's bottom 10 px above the centre.
        float lh = 80f * (0.8f + 0.2f * Gfx.easeOutBack(Math.min(t / 0.8f, 1f)));
        KarenLoading.logo(c, cx, cy - 10 - lh, lh, a);

        String name = "Karen Client";
        String shown = Gfx.typewriter(name, (t - 0.3f) / 0.8f);
        // Centring uses the width of the full name, not of shown, so the text does not slide while
        // letters appear; 0.75 is half of the 1.5 scale.
        Gfx.scaled(c, cx - Gfx.width(name, Gfx.BOLD) * 0.75f, cy - 2, 1.5f,
                () -> Gfx.gradientText(c, shown, 0, 0, 0xFFFFFFFF, Gfx.ACCENT_B, a, false));

        int bw = 120;
        // The bar fills 120 px over LENGTH, for example 60 px at t = 1.3.
        Gfx.accentBar(c, cx - bw / 2, cy + 22, (int) (bw * Math.min(1f, t / LENGTH)), 2, a);
        Gfx.centered(c, "клик или Esc — пропустить", cx, field_22790 - 16, Gfx.alpha(Gfx.MUTED, a * 0.7f));
    }

    @Override public void method_25393() {
        if (Gfx.now() - openedAt >= LENGTH) finish();
    }

    @Override public boolean method_25402(double x, double y, int button) {
        finish();
        return true;
    }

    @Override public boolean method_25404(int key, int scancode, int modifiers) {
        if (key != GLFW.GLFW_KEY_ESCAPE) return false;
        finish();
        return true;
    }

    private void finish() {
        // один раз: клик и конец времени могут прийти в одном кадре
        if (done) return;
        done = true;
        field_22787.method_1507(next);
    }
}
