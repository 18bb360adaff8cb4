// Заглушка игры (stand-in): Window — дескриптор окна GLFW и размеры в пикселях и в единицах GUI.
package net.minecraft;

public class class_1041 {
    private final long handle;
    private final int width, height, scale;

    public class_1041(long handle, int width, int height, int scale) {
        this.handle = handle;
        this.width = width;
        this.height = height;
        this.scale = scale;
    }

    public long method_4490() { return handle; }

    public int method_4489() { return width; }

    public int method_4506() { return height; }

    public int method_4486() { return width / scale; }

    public int method_4502() { return height / scale; }
}
