/*
 * Tests AuthApi against a Node stub auth server that the mod has to start on its own: setUp only
 * copies auth-server.js and its JSON next to it into a temporary game folder and writes a config
 * with autoStartAuth set to true. The tests run in their declared order and share the stub's
 * stored data. Alice, registered in test 1, is reused in test 3; the admin session from test 4 is
 * reused in test 5. Each test builds a fresh AuthApi, so whatever carries over comes through files
 * under the game folder. Tests 7 and 8 point the config at a port where nothing runs, and at an
 * in-process HTTP server.
 */
package com.drabeno;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import com.sun.net.httpserver.HttpServer;
import net.minecraft.class_310;
import org.junit.jupiter.api.*;

/** AuthApi против заглушки auth-server.js, которую мод запускает сам из backendDir. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AuthApiTest {
    /**
     * Created once in setUp and shared by every test; test 3 reads the stub's data file from
     * backend.
     */
    static Path game, backend;

    static int freePort() throws IOException {
        // Binding port 0 lets the OS choose a port; the socket closes on return, so the number is
        // only known to be free at that moment.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Запускает stubs/script и ждёт, пока порт начнёт принимать соединения. */
    static Process node(String script, int port, Map<String, String> env) throws Exception {
        // Output is merged and discarded, so the child process never waits on a full pipe that
        // nobody reads.
        ProcessBuilder pb = new ProcessBuilder("node", "stubs/" + script)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.environment().putAll(env);
        Process p = pb.start();
        // Polls up to 100 times at 100 ms, about 10 seconds. The first connection that succeeds
        // ends the wait. If none succeeds, the process is still returned and no error is raised.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                break;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        return p;
    }

    /** botpanel.json в <game>/config и новый BotApi, который его прочтёт. */
    static void config(Path game, String authUrl, boolean autoStart, String discoveryUrl) throws IOException {
        // Points the game folder at the temporary directory. The new BotApi is stored in
        // BotPanelClient.API, so code reading that static field sees this config.
        System.setProperty("fabric.gameDir", game.toString());
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/botpanel.json"), String.format(
                "{\"authUrl\":\"%s\",\"autoStartAuth\":%s,\"backendDir\":\"%s\",\"discoveryUrl\":\"%s\"}",
                authUrl, autoStart, game.resolve("backend"), discoveryUrl));
        BotPanelClient.API = new BotApi();
    }

    /** Ждёт колбэк: без клиента игры он приходит в потоке auth, с клиентом — через его очередь. */
    static String await(Consumer<Consumer<String>> call) throws Exception {
        // The callback is f::complete. The first value wins, and a null result completes the
        // future with null, which the tests read as success.
        CompletableFuture<String> f = new CompletableFuture<>();
        call.accept(f::complete);
        // Up to 300 rounds of 50 ms, about 15 seconds. A running game client delivers callbacks
        // through its task queue, so that queue is drained on every round.
        for (int i = 0; i < 300 && !f.isDone(); i++) {
            class_310 mc = class_310.method_1551();
            if (mc != null)
                mc.runTasks();
            Thread.sleep(50);
        }
        // If the callback never came, this throws TimeoutException after one more second and the
        // test fails.
        return f.get(1, TimeUnit.SECONDS);
    }

    @BeforeAll
    static void setUp() throws Exception {
        game = Files.createTempDirectory("auth-test");
        backend = Files.createDirectories(game.resolve("backend"));
        Files.copy(Path.of("stubs/auth-server.js"), backend.resolve("auth-server.js"));
        int port = freePort();
        // Order o1 has starsPaid 150 and stars 200; o2 has starsPaid null and stars 300. Test 5
        // expects 150 and 300 from these.
        Files.writeString(backend.resolve("auth-server.json"), "{\"port\":" + port + ",\"admins\":[\"admin\"],"
                + "\"orders\":[{\"id\":\"o1\",\"username\":\"alice\",\"starsPaid\":150,\"stars\":200},"
                + "{\"id\":\"o2\",\"username\":\"bob\",\"starsPaid\":null,\"stars\":300}]}");
        // The discovery URL points at a free port where nothing listens.
        config(game, "http://127.0.0.1:" + port, true, "http://127.0.0.1:" + freePort());
    }

    @AfterAll
    static void stopLaunched() {
        // Only direct children whose command line contains auth-server.js are destroyed; a child
        // with no readable command line counts as an empty string.
        ProcessHandle.current().children()
                .filter(h -> h.info().commandLine().orElse("").contains("auth-server.js"))
                .forEach(ProcessHandle::destroy);
    }

    @Test
    @Order(1)
    void startsServerRegistersAndKeepsSessionAcrossRestart() throws Exception {
        AuthApi a = new AuthApi();
        assertNull(await(cb -> a.register("alice", "secret1", cb)));
        // b never logs in, so its successful refreshProfile shows that the session stored by a is
        // picked up by a new instance.
        AuthApi b = new AuthApi();
        assertNull(await(b::refreshProfile));
        assertTrue(b.isAuthenticated());
        assertEquals("alice", b.getProfile().username);
        assertEquals(HardwareId.get(), b.getProfile().hwid);
        assertNull(b.getProfile().bestActive());
        // Callbacks pass null on success and a message on failure, so the wrong password shows up
        // as text.
        assertEquals("неверный ник или пароль", await(cb -> b.login("alice", "wrong", cb)));
    }

    @Test
    @Order(2)
    void keyIsRefusedAndAdminCallsAreForbidden() throws Exception {
        AuthApi a = new AuthApi();
        // The key has spaces around it; the stub has no keys, so it is refused either way. The
        // session is still alice's, a plain user, so admin calls are forbidden.
        assertEquals("ключ не найден или недействителен", await(cb -> a.activate(" KEY-1 ", cb)));
        assertEquals("доступ запрещён", await(a::refreshAdminUsers));
    }

    @Test
    @Order(3)
    void tamperIsReportedOncePerWindow() throws Exception {
        AuthApi a = new AuthApi();
        a.reportTamper("debugger", "first");
        a.reportTamper("inject", "second");
        // Awaiting refreshProfile lets the two tamper reports go out before the stub's data file
        // is read.
        await(a::refreshProfile);
        String data = Files.readString(backend.resolve("auth-server.data.json"));
        assertTrue(data.contains("debugger"));
        assertFalse(data.contains("inject"));
    }

    @Test
    @Order(4)
    void adminResetsHwidAndKeyCreationIsRefused() throws Exception {
        AuthApi a = new AuthApi();
        // Registering admin replaces alice's stored session with the admin one, which later tests
        // rely on.
        assertNull(await(cb -> a.register("admin", "secret1", cb)));
        assertNull(await(cb -> a.adminResetHwid("alice", cb)));
        assertEquals("", a.getAdminUsers().stream().filter(u -> u.username.equals("alice"))
                .findFirst().orElseThrow().hwid);
        // A reply that starts with "! " is read as a refusal.
        assertTrue(await(cb -> a.adminCreateKeys("month", 30, 1, cb)).startsWith("! "));
    }

    @Test
    @Order(5)
    void adminOrdersTakeStarsPaidOverStars() throws Exception {
        AuthApi a = new AuthApi();
        assertNull(await(a::refreshAdminOrders));
        assertEquals(2, a.getAdminOrders().size());
        // o1 takes starsPaid 150 over stars 200; o2 has starsPaid null and falls back to stars
        // 300.
        assertEquals(150, a.getAdminOrders().get(0).stars);
        assertEquals(300, a.getAdminOrders().get(1).stars);
    }

    @Test
    @Order(6)
    void unknownTokenClearsSession() throws Exception {
        Path session = game.resolve("config/botpanel-session.json");
        // A token the stub never issued; the refresh must both clear the session in memory and
        // delete this file.
        Files.writeString(session, "{\"token\":\"stale\"}");
        AuthApi a = new AuthApi();
        assertEquals("сессия истекла, войди заново", await(a::refreshProfile));
        assertFalse(a.hasSession());
        assertFalse(Files.exists(session));
    }

    @Test
    @Order(7)
    void deadServerIsReportedAndBusyCallIsDropped() throws Exception {
        // autoStart is false and nothing listens on the new port, so login must report that the
        // server is not running.
        config(game, "http://127.0.0.1:" + freePort(), false, "http://127.0.0.1:" + freePort());
        AuthApi a = new AuthApi();
        AtomicBoolean second = new AtomicBoolean();
        assertEquals("auth-сервер не запущен", await(cb -> {
            a.login("alice", "secret1", cb);
            // Issued while login is still in flight; its callback must never fire.
            a.register("bob", "secret1", e -> second.set(true));
        }));
        // без токена refreshProfile не ходит в сеть; он встаёт в очередь за всем отправленным
        assertEquals("нет входа", await(a::refreshProfile));
        assertFalse(second.get());
    }

    @Test
    @Order(8)
    void lifetimeSubscriptionWithNullDatesIsRead() throws Exception {
        // у подписки навсегда сервер шлёт даты null
        byte[] body = ("{\"ok\":true,\"profile\":{\"username\":\"carol\",\"subscriptions\":[{\"plan\":\"forever\","
                + "\"startedAt\":null,\"expiresAt\":null,\"active\":true,\"forever\":true}]}}").getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the OS choose; the server answers /api/profile with the fixed body above.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/api/profile", x -> {
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        s.start();
        try {
            config(game, "http://127.0.0.1:" + s.getAddress().getPort(), false, "http://127.0.0.1:" + freePort());
            // A stored token makes refreshProfile go to the network instead of answering that
            // there is no login.
            Files.writeString(game.resolve("config/botpanel-session.json"), "{\"token\":\"t\"}");
            AuthApi a = new AuthApi();
            assertNull(await(a::refreshProfile));
            assertTrue(a.getProfile().bestActive().forever);
        } finally {
            // Stops at once, with no grace period for open exchanges.
            s.stop(0);
        }
    }
}
