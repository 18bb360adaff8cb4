// Заглушка игры (stand-in): Mouse — курсор и кнопки из колбэков GLFW; в мире сдвиг мыши поворачивает игрока.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_312 {
    private final class_310 client;
    private double x, y;
    private double field_1789; // accumulatedDX
    private double field_1787; // accumulatedDY
    /** Сколько кликов ушло в мир (удар/использование). */
    public int worldClicks = 0;

    public class_312(class_310 client) { this.client = client; }

    public double scaledX() { return x * client.method_22683().method_4486() / client.method_22683().method_4489(); }

    public double scaledY() { return y * client.method_22683().method_4502() / client.method_22683().method_4506(); }

    /** onCursorPos. */
    public void method_1600(long window, double x, double y) {
        if (client.field_1755 == null && client.field_1687 != null) {
            field_1789 += x - this.x;
            field_1787 += y - this.y;
        }
        this.x = x;
        this.y = y;
    }

    /** onMouseButton. */
    public void method_1601(long window, int button, int action, int mods) {
        if (action != GLFW.GLFW_PRESS) return;
        if (client.field_1755 != null) client.field_1755.method_25402(scaledX(), scaledY(), button);
        else if (client.field_1687 != null) worldClicks++;
    }

    /** updateMouse: накопленный сдвиг поворачивает игрока. */
    public void method_1606(double timeDelta) {
        // Unlike the game, timeDelta and the mouse-sensitivity option are ignored, so each pixel
        // of movement turns by a fixed 0.15 degrees.
        if (client.field_1724 != null) {
            client.field_1724.yaw += (float) (field_1789 * 0.15);
            client.field_1724.pitch = Math.max(-90f, Math.min(90f, client.field_1724.pitch + (float) (field_1787 * 0.15)));
        }
        field_1789 = 0;
        field_1787 = 0;
    }
}
