package com.drabeno;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.HexFormat;
import java.util.Map;

import com.google.gson.JsonParser;
import org.junit.jupiter.api.*;

/** discovery-relay.js с адресом, который объявил сам auth-server.js. */
class KarenDiscoveryTest {
    static Path game;
    static Process relay, auth;
    static String relayUrl, authUrl, pub;

    @BeforeAll
    static void setUp() throws Exception {
        game = Files.createTempDirectory("discovery-test");
        int relayPort = AuthApiTest.freePort(), authPort = AuthApiTest.freePort();
        relayUrl = "http://127.0.0.1:" + relayPort;
        authUrl = "http://127.0.0.1:" + authPort;
        relay = AuthApiTest.node("discovery-relay.js", relayPort,
                Map.of("RELAY_PORT", "" + relayPort, "RELAY_CONFIG_DIR", game.resolve("config").toString()));
        Path settings = Files.writeString(game.resolve("auth.json"),
                "{\"admins\":[],\"relayUrl\":\"" + relayUrl + "\",\"topic\":\"karen-auth\"}");
        auth = AuthApiTest.node("auth-server.js", authPort,
                Map.of("AUTH_PORT", "" + authPort, "AUTH_CONFIG", settings.toString()));
        pub = JsonParser.parseString(Files.readString(game.resolve("config/karen-discovery.json")))
                .getAsJsonObject().get("pub").getAsString();
        AuthApiTest.config(game, "http://127.0.0.1:" + AuthApiTest.freePort(), false, relayUrl);
        // объявление уходит сразу после старта auth-сервера: ждём, пока relay его получит
        for (int i = 0; i < 50 && KarenDiscovery.find("karen-auth", pub) == null; i++)
            Thread.sleep(100);
    }

    @AfterAll
    static void stop() {
        auth.destroy();
        relay.destroy();
        AuthApiTest.stopLaunched();
    }

    @Test
    void signedAddressIsReturned() {
        assertEquals(authUrl, KarenDiscovery.find("karen-auth", pub));
    }

    @Test
    void otherKeyIsRejected() throws Exception {
        byte[] spki = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded();
        assertNull(KarenDiscovery.find("karen-auth", HexFormat.of().formatHex(spki, 12, 44)));
    }

    @Test
    void relayDownGivesNull() throws Exception {
        AuthApiTest.config(game, "http://127.0.0.1:1", false, "http://127.0.0.1:" + AuthApiTest.freePort());
        try {
            assertNull(KarenDiscovery.find("karen-auth", pub));
        } finally {
            AuthApiTest.config(game, "http://127.0.0.1:1", false, relayUrl);
        }
    }

    @Test
    void authApiSwitchesToAnnouncedAddress() throws Exception {
        AuthApi a = new AuthApi();
        assertNull(AuthApiTest.await(cb -> a.register("bob", "secret1", cb)));
        assertEquals("bob", a.getProfile().username);
        // найденный сервер умолк: мод поднимает локальный и дальше ходит к нему
        auth.destroy();
        auth.waitFor();
        Path backend = Files.createDirectories(game.resolve("backend"));
        Files.copy(Path.of("stubs/auth-server.js"), backend.resolve("auth-server.js"));
        int port = AuthApiTest.freePort();
        Files.writeString(backend.resolve("auth-server.json"), "{\"port\":" + port + "}");
        AuthApiTest.config(game, "http://127.0.0.1:" + port, true, relayUrl);
        assertNull(AuthApiTest.await(cb -> a.register("carol", "secret1", cb)));
    }
}
