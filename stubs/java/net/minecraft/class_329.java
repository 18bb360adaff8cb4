// Заглушка игры (stand-in): InGameHud — прицел и последние строки чата.
package net.minecraft;

import java.util.List;

public class class_329 {
    private final class_338 field_2021 = new class_338();

    public class_338 method_1743() { return field_2021; }

    public void method_1753(class_332 c, class_9779 tickCounter) {
        class_310 mc = class_310.method_1551();
        int w = c.method_51421(), h = c.method_51443();
        c.method_25294(w / 2 - 4, h / 2, w / 2 + 5, h / 2 + 1, 0xFFFFFFFF);
        c.method_25294(w / 2, h / 2 - 4, w / 2 + 1, h / 2 + 5, 0xFFFFFFFF);
        List<class_2561> lines = field_2021.messages;
        // Keeps the last eight lines on screen with no fading, unlike the game's chat.
        for (int i = Math.max(0, lines.size() - 8), y = h - 40 - Math.min(8, lines.size()) * 9; i < lines.size(); i++, y += 9)
            c.method_51439(mc.field_1772, lines.get(i), 4, y, 0xFFFFFFFF, true);
    }
}
