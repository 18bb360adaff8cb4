// Заглушка игры (stand-in): Text — строка со стилем.
package net.minecraft;

public class class_2561 {
    private final String text;
    private final class_2583 style;

    private class_2561(String text, class_2583 style) {
        this.text = text;
        this.style = style;
    }

    public static class_2561 method_43470(String text) { return new class_2561(text, class_2583.field_24360); }

    /**
     * Returns a copy; the game's setStyle changes this text.
     */
    public class_2561 method_10862(class_2583 style) { return new class_2561(text, style); }

    public class_2583 method_10866() { return style; }

    public String getString() { return text; }
}
