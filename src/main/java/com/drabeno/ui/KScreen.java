package com.drabeno.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.lwjgl.glfw.GLFW;

/**
 * Основа экранов мода: фон, зоны клика, плавные переходы и простые поля ввода.
 * Всё рисуется через Gfx; зоны и поля раскладываются заново в каждом кадре.
 */
public abstract class KScreen extends class_437 {
    /** Когда экран открыт — от этого считаются анимации появления. */
    protected float openedAt = Gfx.now();
    /** Затемнять мир под экраном (без мира — своя тёмная подложка). */
    protected boolean blurWorld = false;

    private int mouseX = -1, mouseY = -1;
    private final List<Zone> zones = new ArrayList<>();
    private final Map<String, float[]> anims = new HashMap<>();
    /** Поля, нарисованные в последнем кадре, в порядке обхода по Tab. */
    private final List<Field> shown = new ArrayList<>();
    private Field focused = null;

    private record Zone(int x, int y, int w, int h, Runnable action) {}

    /** Однострочное поле ввода; текст правится напрямую через {@link #text}. */
    public static class Field {
        public String text = "";
        private final String hint;
        private final boolean masked;
        private final int max;
        private Runnable submit;

        public Field(String hint, boolean masked, int max) {
            this.hint = hint;
            this.masked = masked;
            this.max = max;
        }
    }

    protected KScreen(String title) { super(class_2561.method_43470(title)); }

    protected abstract void draw(class_332 c);

    @Override protected void method_25426() { openedAt = Gfx.now(); }

    @Override public void method_25394(class_332 c, int mouseX, int mouseY, float delta) {
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        // Зоны и поля прошлого кадра больше не действуют: draw разложит их заново.
        zones.clear();
        shown.clear();
        Gfx.checkFonts();
        Gfx.begin(c);
        try {
            if (blurWorld)
                Gfx.rect(c, 0, 0, field_22789, field_22790, field_22787.field_1687 != null ? 0x9A05060A : 0xFF0B0A12);
            draw(c);
        } finally {
            Gfx.end(c);
        }
        // Поле, которого больше нет на экране (другая вкладка), теряет фокус.
        if (focused != null && !shown.contains(focused)) focused = null;
    }

    /** Мышь над прямоугольником (по последнему кадру). */
    protected boolean hover(int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /** Зона клика на этот кадр; позже добавленная лежит сверху. */
    protected void zone(int x, int y, int w, int h, Runnable action) {
        zones.add(new Zone(x, y, w, h, action));
    }

    /** 0..1 со сглаживанием: за {@code seconds} растёт, пока on, и так же спадает. */
    protected float anim(String key, boolean on, float seconds) {
        float now = Gfx.now();
        float[] a = anims.computeIfAbsent(key, k -> new float[] { 0f, now });
        float step = (now - a[1]) / Math.max(0.001f, seconds);
        a[0] = Math.max(0f, Math.min(1f, a[0] + (on ? step : -step)));
        a[1] = now;
        return a[0] * a[0] * (3f - 2f * a[0]);
    }

    protected void focus(Field f) { focused = f; }

    /** Рисует поле высотой 16; клик ставит фокус, Enter в нём зовёт onEnter. */
    protected void input(class_332 c, Field f, int x, int y, int w, Runnable onEnter) {
        f.submit = onEnter;
        shown.add(f);
        boolean on = f == focused;
        Gfx.roundBorder(c, x, y, w, 16, 4, 0xE00E0E16, on ? Gfx.ACCENT_A : hover(x, y, w, 16) ? 0x70FFFFFF : 0x38FFFFFF);
        String s = f.masked ? "•".repeat(f.text.length()) : f.text;
        // длинный текст показываем с конца, чтобы было видно, что печатается
        while (!s.isEmpty() && Gfx.width(s) > w - 12) s = s.substring(1);
        if (s.isEmpty()) Gfx.text(c, f.hint, x + 5, y + 4, Gfx.MUTED);
        else Gfx.text(c, s, x + 5, y + 4, Gfx.TEXT);
        if (on && Gfx.now() % 1f < 0.5f) Gfx.rect(c, x + 5 + Gfx.width(s), y + 3, 1, 10, Gfx.TEXT);
        zone(x, y, w, 16, () -> focused = f);
    }

    @Override public boolean method_25404(int key, int scancode, int modifiers) {
        // Esc всегда уходит экрану, даже из поля.
        if (focused != null && key != GLFW.GLFW_KEY_ESCAPE) {
            switch (key) {
                case GLFW.GLFW_KEY_BACKSPACE -> {
                    if (!focused.text.isEmpty()) focused.text = focused.text.substring(0, focused.text.length() - 1);
                    return true;
                }
                case GLFW.GLFW_KEY_TAB -> { // следующее поле кадра
                    int i = shown.indexOf(focused);
                    if (i >= 0) focused = shown.get((i + 1) % shown.size());
                    return true;
                }
                case GLFW.GLFW_KEY_ENTER, GLFW.GLFW_KEY_KP_ENTER -> {
                    if (focused.submit != null) focused.submit.run();
                    return true;
                }
                default -> {}
            }
        }
        return super.method_25404(key, scancode, modifiers);
    }

    @Override public boolean method_25400(char chr, int modifiers) {
        if (focused == null || chr < ' ' || chr == 127) return false;
        if (focused.text.length() < focused.max) focused.text += chr;
        return true;
    }

    @Override public boolean method_25402(double x, double y, int button) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_LEFT) return false;
        for (int i = zones.size() - 1; i >= 0; i--) {
            Zone z = zones.get(i);
            if (x >= z.x && x < z.x + z.w && y >= z.y && y < z.y + z.h) {
                z.action.run();
                return true;
            }
        }
        // клик мимо всего снимает фокус с поля
        focused = null;
        return false;
    }
}
