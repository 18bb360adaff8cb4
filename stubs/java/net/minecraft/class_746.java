// Заглушка игры (stand-in): ClientPlayerEntity — позиция и взгляд; каждый тик двигается по вводу.
package net.minecraft;

public class class_746 {
    public final class_743 field_3913; // input
    public double x, y = 64, z;
    public float yaw, pitch;

    public class_746(class_743 input) { this.field_3913 = input; }

    /** tick. */
    public void method_5773() {
        field_3913.method_3129();
        double r = Math.toRadians(yaw);
        double f = field_3913.field_3907 * 0.2, s = field_3913.field_3905 * 0.2;
        x += s * Math.cos(r) - f * Math.sin(r);
        z += f * Math.cos(r) + s * Math.sin(r);
    }
}
