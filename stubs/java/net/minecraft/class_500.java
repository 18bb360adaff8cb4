// Заглушка игры (stand-in): MultiplayerScreen — список серверов пуст.
package net.minecraft;

public class class_500 extends PlainScreen {
    public class_500(class_437 parent) { super("Сетевая игра", parent, "Серверов нет", "Esc — назад"); }
}
