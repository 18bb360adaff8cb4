package com.drabeno;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.HexFormat;

/**
 * Поиск адреса сервера через discovery-relay.
 * Relay отдаёт для темы {url, sig}: sig — подпись Ed25519 над "topic\nurl".
 * Адрес принимается, только если подпись сходится с открытым ключом из karen-discovery.json.
 */
public final class KarenDiscovery {

    /** Префикс X.509 SubjectPublicKeyInfo для сырого 32-байтного ключа Ed25519. */
    private static final String ED25519_SPKI = "302a300506032b6570032100";

    /** Короткие таймауты: вызывается из ensureAuthServer в потоке auth. */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(1000)).build();

    private KarenDiscovery() {}

    /** Адрес сервера для темы или null, если relay молчит или подпись не сходится. */
    public static String find(String topic, String pub) {
        try {
            String relay = BotPanelClient.API.getConfig().discoveryUrl;
            while (relay.endsWith("/"))
                relay = relay.substring(0, relay.length() - 1);
            HttpRequest req = HttpRequest.newBuilder(URI.create(relay + "/" + topic))
                    .timeout(Duration.ofMillis(2000))
                    .header("Accept", "application/json").GET().build();
            HttpResponse<String> r = HTTP.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
            if (r.statusCode() != 200)
                return null;
            JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
            String url = o.get("url").getAsString();
            byte[] sig = HexFormat.of().parseHex(o.get("sig").getAsString());
            // Подписаны тема и адрес вместе, чтобы адрес чужой темы не подошёл.
            PublicKey key = KeyFactory.getInstance("Ed25519").generatePublic(
                    new X509EncodedKeySpec(HexFormat.of().parseHex(ED25519_SPKI + pub)));
            Signature v = Signature.getInstance("Ed25519");
            v.initVerify(key);
            v.update((topic + "\n" + url).getBytes(StandardCharsets.UTF_8));
            if (!v.verify(sig))
                return null;
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                return null;
            while (url.endsWith("/"))
                url = url.substring(0, url.length() - 1);
            return url;
        } catch (Exception e) {
            // сеть, разбор, ключ — любой сбой значит «адреса нет»
            return null;
        }
    }
}
