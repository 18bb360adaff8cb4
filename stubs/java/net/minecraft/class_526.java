// Заглушка игры (stand-in): SelectWorldScreen — сразу входит в мир (ставит мир и игрока) и закрывается.
package net.minecraft;

public class class_526 extends PlainScreen {
    public class_526(class_437 parent) { super("Одиночная игра", parent); }

    @Override protected void method_25426() {
        field_22787.field_1687 = new class_638();
        field_22787.field_1724 = new class_746(new class_743());
        field_22787.method_1507(null);
    }
}
