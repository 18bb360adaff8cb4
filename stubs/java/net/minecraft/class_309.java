// Заглушка игры (stand-in): Keyboard — клавиши и символы из колбэков GLFW: экрану, Esc — пауза в мире, F2 — снимок.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_309 {
    private final class_310 client;
    /** F2 нажата: игровой цикл сохранит кадр в screenshots/. */
    public volatile boolean screenshotRequested = false;

    public class_309(class_310 client) { this.client = client; }

    /** onKey. */
    public void method_1466(long window, int key, int scancode, int action, int modifiers) {
        if (action == GLFW.GLFW_RELEASE) return;
        if (key == GLFW.GLFW_KEY_F2) {
            screenshotRequested = true;
            return;
        }
        if (client.field_1755 != null) client.field_1755.method_25404(key, scancode, modifiers);
        else if (key == GLFW.GLFW_KEY_ESCAPE && client.field_1687 != null) client.method_1507(new class_433());
    }

    /** onChar. */
    public void method_1457(long window, int codePoint, int modifiers) {
        if (client.field_1755 != null && Character.isBmpCodePoint(codePoint))
            client.field_1755.method_25400((char) codePoint, modifiers);
    }
}
