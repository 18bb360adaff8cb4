/*
 * Tests BotApi against a Node stub bot server, started in up on a free port with two bots
 * configured. One server and one BotApi are shared by all tests. They run in order: test 6 deletes
 * b2 on the server, and test 7 kills the server, so later tests see that state. The two tests
 * without @Order run after the numbered ones under OrderAnnotation. chatMessageReachesGameChat
 * needs a game client and builds one if none exists. configDefaultsWrittenWhenAbsent points the
 * game folder at an empty directory for a moment.
 */
package com.drabeno;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.*;

import net.minecraft.class_1041;
import net.minecraft.class_310;

/** BotApi против заглушки бот-сервера (stubs/bot-server.js) на свободном порту. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BotApiTest {
    static Process server;
    static String url;
    static BotApi api;

    @BeforeAll
    static void up() throws Exception {
        Path dir = Files.createTempDirectory("botapi");
        int port;
        // The port is taken by binding 0 and then released for the stub to bind.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        url = "http://127.0.0.1:" + port;
        Path cfg = dir.resolve("bots.json");
        Files.writeString(cfg, "{\"bots\":[{\"id\":\"b1\",\"username\":\"Karen_1\"},{\"id\":\"b2\",\"username\":\"Karen_2\"}]}");
        ProcessBuilder pb = new ProcessBuilder("node", "stubs/bot-server.js");
        pb.environment().put("BOT_SERVER_PORT", "" + port);
        pb.environment().put("BOT_SERVER_CONFIG", cfg.toString());
        // Stub output goes to a log in the temporary folder.
        pb.redirectErrorStream(true).redirectOutput(dir.resolve("bot-server.log").toFile());
        server = pb.start();
        System.setProperty("fabric.gameDir", dir.toString());
        Files.createDirectories(dir.resolve("config"));
        // botUrl ends with a slash.
        Files.writeString(dir.resolve("config/botpanel.json"), "{\"botUrl\":\"" + url + "/\"}");
        api = new BotApi();
        api.start();
        // Blocks until the polled state lists both configured bots, so every test starts with b1
        // and b2 known.
        waitFor(() -> api.getState().bots.size() == 2);
    }

    @AfterAll
    static void down() {
        if (server != null) server.destroy();
    }

    static void waitFor(BooleanSupplier ok) throws InterruptedException {
        // Deadline of 8 seconds; when it passes, the test fails with "не дождались".
        long end = System.currentTimeMillis() + 8000;
        while (!ok.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "не дождались");
            Thread.sleep(50);
        }
    }

    /**
     * Returns null once the bot is gone from state, which test 6 waits for.
     */
    static BotApi.BotInfo bot(String id) {
        for (BotApi.BotInfo b : api.getState().bots)
            if (b.id.equals(id)) return b;
        return null;
    }

    static BotApi.Frame frame(String id, int known) throws Exception {
        CompletableFuture<BotApi.Frame> f = new CompletableFuture<>();
        // known is the frame version the caller already has; -1 and 0 are used when there is none.
        api.fetchFrame(id, known, f::complete);
        // с клиентом игры колбэк приходит через его очередь
        waitFor(() -> { if (class_310.method_1551() != null) class_310.method_1551().runTasks(); return f.isDone(); });
        return f.get();
    }

    static void neutral(String id) {
        // All flags false and both numbers zero, so b1 stops after a move.
        api.sendInput(id, false, false, false, false, false, false, false, 0, 0, false, false, -1);
    }

    @Test @Order(1)
    void botsAppearInState() {
        BotApi.BotInfo b = bot("b1");
        assertEquals("Karen_1", b.username);
        assertEquals("online", b.status);
        assertTrue(b.hasStats);
    }

    @Test @Order(2)
    void inputMovesBot() throws Exception {
        double z0 = bot("b1").z;
        api.sendInput("b1", true, false, false, false, false, false, false, 0, 0, false, false, -1);
        // yaw 0 смотрит на +Z
        waitFor(() -> bot("b1").z > z0 + 0.5);
        neutral("b1");
    }

    @Test @Order(3)
    void viewAndFrames() throws Exception {
        // Before setView turns on streaming, a fetch returns no image.
        assertNull(frame("b1", -1).image, "без трансляции кадра нет");
        api.setView("b1", true);
        waitFor(() -> bot("b1").viewActive);
        BotApi.Frame f = frame("b1", -1);
        var img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(f.image)));
        assertEquals(64, img.getWidth());
        assertNull(frame("b1", f.version).image, "та же версия — без картинки");
        // A non-zero input changes the view, so the next fetch must bring a new version and
        // different bytes.
        api.sendInput("b1", false, false, false, false, false, false, false, 40, 10, false, false, 3);
        BotApi.Frame g = frame("b1", f.version);
        assertNotNull(g.image);
        assertNotEquals(f.version, g.version);
        assertNotEquals(f.image, g.image);
        api.setView("b1", false);
        waitFor(() -> !bot("b1").viewActive);
    }

    @Test @Order(4)
    void chatReachesServer() throws Exception {
        api.sendChat("b1", "/home привет");
        HttpClient c = HttpClient.newHttpClient();
        // Polls the stub's chat endpoint until the sent text appears there.
        waitFor(() -> {
            try {
                return c.send(HttpRequest.newBuilder(URI.create(url + "/api/bots/b1/chat")).build(),
                        HttpResponse.BodyHandlers.ofString()).body().contains("/home привет");
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test @Order(5)
    void unknownBot() throws Exception {
        // Calls for an unknown id must not throw or change the bot list, which stays at 2.
        api.sendInput("нет такого", true, false, false, false, false, false, false, 5, 0, true, false, 1);
        api.setView("нет такого", true);
        BotApi.Frame f = frame("нет такого", 3);
        assertNull(f.image);
        assertEquals(2, api.getState().bots.size());
    }

    @Test @Order(6)
    void deletedBotLeavesState() throws Exception {
        // Deleted on the server, not through BotApi; the state must drop b2 on its own polling.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/api/bots/b2")).DELETE().build(),
                HttpResponse.BodyHandlers.ofString());
        waitFor(() -> bot("b2") == null);
        assertNotNull(bot("b1"));
    }

    @Test @Order(7)
    void serverDownKeepsState() throws Exception {
        server.destroy();
        server.waitFor();
        // Gives polling time to fail against the dead server before state is checked.
        Thread.sleep(1500);
        assertNotNull(bot("b1"), "сбой сети — не удаление бота");
        neutral("b1");
        assertNull(frame("b1", 0).image);
    }

    @Test
    void chatMessageReachesGameChat() {
        // Builds a client with a 320×180 window when none exists, then drains its tasks so the
        // message is added to chat.
        class_310 mc = class_310.method_1551() != null ? class_310.method_1551() : new class_310(new class_1041(0, 320, 180, 1));
        BotApi.chatMessage("Бот удалён");
        mc.runTasks();
        var lines = mc.field_1705.method_1743().messages;
        assertEquals("Бот удалён", lines.get(lines.size() - 1).getString());
    }

    @Test
    void configDefaultsWrittenWhenAbsent() throws Exception {
        // The shared game folder is saved and restored in finally, so the other tests keep their
        // config.
        String old = System.getProperty("fabric.gameDir");
        Path dir = Files.createTempDirectory("botcfg");
        System.setProperty("fabric.gameDir", dir.toString());
        try {
            new BotApi().getConfig();
            String json = Files.readString(dir.resolve("config/botpanel.json"));
            assertTrue(json.contains("\"authUrl\": \"http://127.0.0.1:8766\""), json);
        } finally {
            System.setProperty("fabric.gameDir", old);
        }
    }
}
