// Заглушка игры (stand-in): ванильный TitleScreen — строки-кнопки «Одиночная игра» и «Выход».
package net.minecraft;

public class class_442 extends PlainScreen {
    public class_442() { super("Minecraft", null, "Одиночная игра", "Выход"); }

    /**
     * Ignores x and which button, unlike the game's buttons.
     */
    @Override public boolean method_25402(double mouseX, double mouseY, int button) {
        int row = (int) Math.floor((mouseY - 55) / 20);
        if (row == 0) field_22787.method_1507(new class_526(this));
        else if (row == 1) field_22787.method_1592();
        return row == 0 || row == 1;
    }

    @Override public boolean method_25422() { return false; }
}
