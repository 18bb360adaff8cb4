package com.drabeno;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.*;
import org.junit.jupiter.api.*;

/** Экраны мода в клиенте-заглушке (окно 960x540, масштаб 2: 480x270 единиц GUI) против заглушек серверов. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KarenUiTest {
    static class_310 mc;
    static Process bots;
    static String botUrl;

    @BeforeAll
    static void up() throws Exception {
        Path game = Files.createTempDirectory("ui-test"), backend = Files.createDirectories(game.resolve("backend"));
        Files.copy(Path.of("stubs/auth-server.js"), backend.resolve("auth-server.js"));
        int auth = AuthApiTest.freePort(), bot = AuthApiTest.freePort();
        Files.writeString(backend.resolve("auth-server.json"), "{\"port\":" + auth + ",\"admins\":[\"admin\"]}");
        botUrl = "http://127.0.0.1:" + bot;
        bots = AuthApiTest.node("bot-server.js", bot, Map.of("BOT_SERVER_PORT", "" + bot));
        System.setProperty("fabric.gameDir", game.toString());
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/botpanel.json"), String.format(
                "{\"authUrl\":\"http://127.0.0.1:%d\",\"backendDir\":\"%s\",\"botUrl\":\"%s\",\"discoveryUrl\":\"http://127.0.0.1:%d\"}",
                auth, backend, botUrl, AuthApiTest.freePort()));
        BotPanelClient.API = new BotApi();
        BotPanelClient.API.start();
        BotPanelClient.AUTH = new AuthApi();
        mc = new class_310(new class_1041(0, 960, 540, 2));
    }

    @AfterAll
    static void down() {
        bots.destroy();
        AuthApiTest.stopLaunched();
    }

    static BufferedImage render(Consumer<class_332> r) {
        BufferedImage img = new BufferedImage(960, 540, BufferedImage.TYPE_INT_RGB);
        r.accept(new class_332(img, 2));
        return img;
    }

    static void frame() { render(c -> mc.field_1755.method_25394(c, 0, 0, 0)); }

    static void type(String s) { for (char ch : s.toCharArray()) mc.field_1755.method_25400(ch, 0); }

    static void key(int k) { mc.field_1755.method_25404(k, 0, 0); }

    static void click(int x, int y) {
        frame();
        mc.field_1755.method_25402(x, y, 0);
    }

    static KarenScreen panel() {
        mc.method_1507(new KarenScreen());
        frame();
        return (KarenScreen) mc.field_1755;
    }

    static void until(BooleanSupplier ok) throws InterruptedException {
        for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) {
            mc.runTasks();
            Thread.sleep(50);
        }
        assertTrue(ok.getAsBoolean());
    }

    @Test @Order(1)
    void loadingBarFollowsProgressAndFades() {
        // полоса: x 130..350, y 157..163; точка на 60 % залита только при 0.8
        BufferedImage low = render(c -> KarenLoading.render(c, 480, 270, 0.2f, 1f));
        BufferedImage high = render(c -> KarenLoading.render(c, 480, 270, 0.8f, 1f));
        assertNotEquals(low.getRGB(524, 320), high.getRGB(524, 320));
        assertEquals(0, render(c -> KarenLoading.render(c, 480, 270, 0.8f, 0f)).getRGB(524, 320) & 0xFFFFFF);
    }

    @Test @Order(2)
    void introOpensNextOnClickOrEsc() {
        class_437 next = new KarenTitle();
        mc.method_1507(new KarenIntro(next));
        click(5, 5);
        assertSame(next, mc.field_1755);
        mc.method_1507(new KarenIntro(next));
        key(65);
        assertInstanceOf(KarenIntro.class, mc.field_1755);
        key(256);
        assertSame(next, mc.field_1755);
    }

    @Test @Order(3)
    void titleOpensPanelAndVanillaMenu() throws Exception {
        mc.method_1507(new KarenTitle());
        Thread.sleep(700); // кнопки выезжают волной
        click(240, 179); // «Боты Karen»
        assertInstanceOf(KarenScreen.class, mc.field_1755);
        mc.method_1507(new KarenTitle());
        click(240, 259); // «обычное меню»
        assertTrue(KarenTitle.vanilla);
        assertEquals(class_442.class, mc.field_1755.getClass());
        KarenTitle.vanilla = false;
    }

    @Test @Order(4)
    void signInShowsWrongPasswordThenLogsIn() throws Exception {
        AuthApi auth = BotPanelClient.AUTH;
        assertNull(AuthApiTest.await(cb -> auth.register("alice", "secret1", cb)));
        auth.logout();
        KarenScreen s = panel();
        type("alice");
        key(258);
        type("wrong");
        key(257);
        until(() -> "неверный ник или пароль".equals(s.msg));
        for (int i = 0; i < 5; i++) key(259);
        type("secret1");
        key(257);
        until(() -> "вход выполнен".equals(s.msg));
        assertEquals("alice", auth.getProfile().username);
    }

    @Test @Order(5)
    void accountShowsRefusedKey() throws Exception {
        KarenScreen s = panel();
        type("KEY-1");
        key(257);
        until(() -> "ключ не найден или недействителен".equals(s.msg));
    }

    @Test @Order(6)
    void adminBansUserAndKeyCreationIsRefused() throws Exception {
        AuthApi auth = BotPanelClient.AUTH;
        auth.logout();
        assertNull(AuthApiTest.await(cb -> auth.register("admin", "secret1", cb)));
        KarenScreen s = panel();
        click(303, 26); // вкладка «Пользователи»
        until(() -> auth.getAdminUsers().size() == 2);
        click(60, 68); // alice
        click(320, 136); // «забанить»
        until(() -> "забанен".equals(s.msg));
        assertTrue(auth.getAdminUsers().get(0).banned);
        click(385, 26); // «Ключи и заказы»
        frame();
        type("month");
        key(258);
        type("30");
        key(257);
        until(() -> s.keysText.startsWith("! "));
    }

    @Test @Order(7)
    void botFromListIsControlledAndChatReachesIt() throws Exception {
        until(() -> BotPanelClient.API.getState().bots.size() == 2);
        mc.field_1687 = new class_638();
        mc.field_1724 = new class_746(new class_743());
        panel();
        click(221, 26); // «Боты»
        click(100, 70); // первый бот
        assertTrue(BotControlManager.isActive());
        assertEquals("b1", BotControlManager.getBotId());
        assertNull(mc.field_1755);

        BotControlManager.openChat("/");
        frame();
        type("home");
        key(257);
        assertNull(mc.field_1755);
        BotControlManager.openChat("");
        frame();
        key(257); // пустая строка
        BotControlManager.openChat("");
        frame();
        type("hi");
        key(256); // Esc
        assertNull(mc.field_1755);
        BotPanelClient.API.sendChat("b1", "end"); // команды уходят по очереди: после end больше ничего нет
        HttpClient http = HttpClient.newHttpClient();
        HttpRequest get = HttpRequest.newBuilder(URI.create(botUrl + "/api/bots/b1/chat")).build();
        String[] body = { "" };
        until(() -> {
            try {
                body[0] = http.send(get, HttpResponse.BodyHandlers.ofString()).body();
            } catch (Exception e) {
                return false;
            }
            return body[0].contains("end");
        });
        assertEquals("{\"lines\":[\"/home\",\"end\"]}", body[0].replace(" ", ""));
        BotControlManager.exit();
    }
}
