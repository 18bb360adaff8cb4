// Заглушка игры (stand-in): Style — только жирность.
package net.minecraft;

public class class_2583 {
    public static final class_2583 field_24360 = new class_2583(false);
    private final boolean bold;

    private class_2583(boolean bold) { this.bold = bold; }

    /**
     * Null gives false here, not unset.
     */
    public class_2583 method_10982(Boolean bold) { return new class_2583(Boolean.TRUE.equals(bold)); }

    public boolean method_10984() { return bold; }
}
