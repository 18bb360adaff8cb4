package com.drabeno;

import com.drabeno.ui.Gfx;
import com.drabeno.ui.KScreen;

import net.minecraft.class_332;

/** Строка чата бота: Enter — отправить боту и вернуться к управлению, Esc — закрыть без отправки. */
public class BotChatScreen extends KScreen {
    private final String botId;
    private final String username;
    private final Field line = new Field("сообщение или /команда", false, 256);
    /** До первого кадра: символ клавиши, открывшей чат (T или /), приходит следом — его не берём. */
    private boolean fresh = true;

    public BotChatScreen(String botId, String username, String prefix) {
        super("Чат бота");
        this.botId = botId;
        this.username = username;
        line.text = prefix == null ? "" : prefix;
    }

    @Override protected void method_25426() {
        super.method_25426();
        focus(line);
    }

    @Override protected void draw(class_332 c) {
        fresh = false;
        int y = field_22790 - 20;
        Gfx.rect(c, 2, y - 14, field_22789 - 4, 32, 0x90000000);
        Gfx.text(c, "Чат бота " + username + "  ·  Enter — отправить, Esc — отмена", 6, y - 11, Gfx.MUTED);
        input(c, line, 4, y, field_22789 - 8, this::send);
    }

    private void send() {
        String text = line.text.strip();
        // пустую строку не шлём, но чат всё равно закрывается
        if (!text.isEmpty()) BotPanelClient.API.sendChat(botId, text);
        field_22787.method_1507(null);
    }

    @Override public boolean method_25400(char chr, int modifiers) {
        if (fresh) return true;
        return super.method_25400(chr, modifiers);
    }
}
