// Заглушка игры (stand-in): KeyboardInput — каждый тик читает клавиши движения из GLFW.
package net.minecraft;

import org.lwjgl.glfw.GLFW;

public class class_743 {
    public float field_3905;  // movementSideways
    public float field_3907;  // movementForward
    public class_10185 field_54155 = new class_10185(false, false, false, false, false, false, false);

    /** tick. */
    public void method_3129() {
        // Reads fixed GLFW keys, not the game's rebindable key bindings.
        long w = class_310.method_1551().method_22683().method_4490();
        boolean f = key(w, GLFW.GLFW_KEY_W), b = key(w, GLFW.GLFW_KEY_S);
        boolean l = key(w, GLFW.GLFW_KEY_A), r = key(w, GLFW.GLFW_KEY_D);
        field_54155 = new class_10185(f, b, l, r, key(w, GLFW.GLFW_KEY_SPACE),
                key(w, GLFW.GLFW_KEY_LEFT_SHIFT), key(w, GLFW.GLFW_KEY_LEFT_CONTROL));
        field_3907 = f == b ? 0 : f ? 1 : -1;
        field_3905 = l == r ? 0 : l ? 1 : -1;
    }

    private static boolean key(long window, int code) { return GLFW.glfwGetKey(window, code) == GLFW.GLFW_PRESS; }
}
