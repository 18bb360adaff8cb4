package com.drabeno;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The stand-in inherits this JVM's environment, so it listens where KarenDiscord looks
 * (discord-ipc-0 in XDG_RUNTIME_DIR / TMPDIR / TMP / TEMP / /tmp).
 */
class KarenDiscordTest {
    static Process ipc;
    static final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    @AfterAll
    static void stop() {
        if (ipc != null) ipc.destroy();
    }

    static void startIpc() throws Exception {
        ipc = new ProcessBuilder("node", "stubs/discord-ipc.js")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader r = new BufferedReader(
                new InputStreamReader(ipc.getInputStream(), StandardCharsets.UTF_8));
        Thread t = new Thread(() -> {
            try {
                for (String l; (l = r.readLine()) != null; ) lines.add(l);
            } catch (Exception ignored) {}
        });
        t.setDaemon(true);
        t.start();
        assertTrue(next().has("listening"));
    }

    static JsonObject next() throws Exception {
        String l = lines.poll(10, TimeUnit.SECONDS);
        assertNotNull(l, "no frame from the stand-in");
        return JsonParser.parseString(l).getAsJsonObject();
    }

    static void expectHandshakeThen(String state) throws Exception {
        JsonObject hs = next();
        assertEquals(0, hs.get("op").getAsInt());
        assertEquals("424242", hs.getAsJsonObject("data").get("client_id").getAsString());
        expectActivity(state);
    }

    static void expectActivity(String state) throws Exception {
        JsonObject f = next();
        assertEquals(1, f.get("op").getAsInt());
        JsonObject d = f.getAsJsonObject("data");
        assertEquals("SET_ACTIVITY", d.get("cmd").getAsString());
        assertEquals(state, d.getAsJsonObject("args").getAsJsonObject("activity")
                .get("state").getAsString());
    }

    @Test
    void sendsHandshakeAndChangedStatusesOnly() throws Exception {
        startIpc();
        // Без app id — ничего; иначе первым пришёл бы не этот handshake.
        KarenDiscord.start("");
        KarenDiscord.set("в игре");
        KarenDiscord.start("424242");
        KarenDiscord.set("в главном меню");
        expectHandshakeThen("в главном меню");
        // Тот же статус ещё раз не уходит: следующим кадром будет уже новый.
        KarenDiscord.set("в главном меню");
        Thread.sleep(300);
        KarenDiscord.set("ботов: 2");
        expectActivity("ботов: 2");

        // Discord перезапущен: снова handshake и текущий статус, хотя он не менялся.
        ipc.destroy();
        ipc.waitFor();
        startIpc();
        for (int i = 0; i < 50 && lines.isEmpty(); i++) {
            KarenDiscord.set("ботов: 2");
            Thread.sleep(200);
        }
        expectHandshakeThen("ботов: 2");
        assertNull(lines.poll(500, TimeUnit.MILLISECONDS));
    }
}
