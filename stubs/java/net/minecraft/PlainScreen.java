// Заглушка игры (stand-in): общий простой экран ванильных меню — заголовок, строки и возврат к родителю по Esc.
package net.minecraft;

abstract class PlainScreen extends class_437 {
    private final class_437 parent;
    private final String[] lines;

    PlainScreen(String title, class_437 parent, String... lines) {
        super(class_2561.method_43470(title));
        this.parent = parent;
        this.lines = lines;
    }

    @Override public void method_25394(class_332 c, int mouseX, int mouseY, float delta) {
        c.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
        c.method_27534(field_22787.field_1772, field_22785, field_22789 / 2, 20, -1);
        for (int i = 0; i < lines.length; i++)
            c.method_27534(field_22787.field_1772, class_2561.method_43470(lines[i]), field_22789 / 2, 60 + i * 20, 0xFFA0A0A0);
    }

    @Override public void method_25419() { field_22787.method_1507(parent); }
}
