// Заглушка игры (stand-in): Screen — экран с размерами в единицах GUI, ввод приходит от Keyboard/Mouse.
package net.minecraft;

public abstract class class_437 {
    protected final class_2561 field_22785; // title
    public class_310 field_22787;           // client
    public int field_22789, field_22790;    // width, height

    protected class_437(class_2561 title) { this.field_22785 = title; }

    /** init(client, width, height). */
    public final void method_25423(class_310 client, int width, int height) {
        field_22787 = client;
        field_22789 = width;
        field_22790 = height;
        method_25426();
    }

    /** init(). */
    protected void method_25426() {}

    /** render. */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {}

    /** tick. */
    public void method_25393() {}

    /** removed: экран закрыт или заменён. */
    public void method_25432() {}

    /** keyPressed: Esc закрывает экран, если он это разрешает. */
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256 && method_25422()) {
            method_25419();
            return true;
        }
        return false;
    }

    /** charTyped. */
    public boolean method_25400(char chr, int modifiers) { return false; }

    /** mouseClicked. */
    public boolean method_25402(double mouseX, double mouseY, int button) { return false; }

    /** shouldCloseOnEsc. */
    public boolean method_25422() { return true; }

    /** close. */
    public void method_25419() { field_22787.method_1507(null); }
}
