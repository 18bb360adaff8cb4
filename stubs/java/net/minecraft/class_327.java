// Заглушка игры (stand-in): TextRenderer — шрифт AWT размером 8 единиц GUI.
package net.minecraft;

import java.awt.Font;
import java.awt.font.FontRenderContext;

public class class_327 {
    static final FontRenderContext FRC = new FontRenderContext(null, true, true);
    private static final Font PLAIN = new Font(Font.SANS_SERIF, Font.PLAIN, 8);
    private static final Font BOLD = PLAIN.deriveFont(Font.BOLD);

    public final int field_2000 = 9; // fontHeight

    Font font(class_2561 text) { return text.method_10866().method_10984() ? BOLD : PLAIN; }

    /**
     * Width uses an AWT font, not the game's glyph advances.
     */
    public int method_27525(class_2561 text) {
        return (int) Math.ceil(font(text).getStringBounds(text.getString(), FRC).getWidth());
    }
}
