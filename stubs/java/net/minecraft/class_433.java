// Заглушка игры (stand-in): GameMenuScreen — пауза по Esc в мире.
package net.minecraft;

public class class_433 extends PlainScreen {
    public class_433() { super("Меню игры", null, "Esc — вернуться в игру"); }
}
