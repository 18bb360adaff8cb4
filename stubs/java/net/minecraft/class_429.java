// Заглушка игры (stand-in): OptionsScreen.
package net.minecraft;

public class class_429 extends PlainScreen {
    public class_429(class_437 parent, class_315 options) { super("Настройки", parent, "Esc — назад"); }
}
