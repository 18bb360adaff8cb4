package com.drabeno;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Устойчивый идентификатор машины: SHA-256 от ОС, архитектуры, имени хоста,
 * системного UUID и MAC-адресов, сокращённый до 16 hex-символов вида XXXX-XXXX-XXXX-XXXX.
 *
 *  • считается лениво и кэшируется;
 *  • при сбое хеширования возвращает "HWID-ERROR", а не null;
 *  • первый рассчитанный id сохраняется в папке конфигов и дальше берётся оттуда;
 *  • переменная окружения BOTPANEL_HWID задаёт id явно.
 */
public final class HardwareId {

    /**
     * Volatile because get() reads it without the lock on the fast path.
     */
    private static volatile String cached = null;
    private static final Object LOCK = new Object();

    private HardwareId() {}

    /** Стабильный id текущей машины. Потокобезопасно, считается один раз. */
    public static String get() {
        String c = cached;
        if (c != null) return c;
        synchronized (LOCK) {
            // Checked again under the lock so two threads never both run the external command.
            if (cached == null) cached = compute();
            return cached;
        }
    }

    /** Возвращает id, если он уже посчитан, иначе null; сам расчёт не запускает. */
    public static String peek() {
        // Lets callers avoid blocking on the command. Null until warmUp() or get() has finished.
        return cached;
    }

    /** Считает id в фоновом daemon-потоке, чтобы потом get() отдал его из кэша. */
    public static void warmUp() {
        Thread t = new Thread(HardwareId::get, "BotPanel-HWID");
        // Daemon, so a slow command cannot keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    private static String compute() {
        // явный override через переменную окружения
        String override = System.getenv("BOTPANEL_HWID");
        // A blank variable is ignored. The override beats the saved file and is never written to
        // it. One made only of disallowed characters becomes "HWID-UNKNOWN".
        if (override != null && !override.isBlank()) return normalize(override);

        // Если id уже сохранён на диске — отвечаем им.
        String pinned = readPinned();
        // The saved value beats a fresh hash, so the id stays the same if the hostname, MACs or
        // UUID output change later.
        if (pinned != null) return pinned;

        StringBuilder raw = new StringBuilder();
        raw.append(nullSafe(System.getProperty("os.name"))).append('|');
        raw.append(nullSafe(System.getProperty("os.arch"))).append('|');
        raw.append(hostname()).append('|');
        raw.append(machineUuid()).append('|');
        raw.append(macList());

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(raw.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) hex.append(String.format("%02X", b));
            // The 64 hex digits are cut to the first 16 and grouped 4-4-4-4, e.g.
            // "0123456789ABCDEF..." gives "0123-4567-89AB-CDEF".
            String s = hex.substring(0, 16);
            String id = s.substring(0, 4) + "-" + s.substring(4, 8) + "-"
                    + s.substring(8, 12) + "-" + s.substring(12, 16);
            // Only a successful hash is saved. A failure to write is ignored, and the id is still
            // returned.
            savePinned(id);
            return id;
        } catch (Exception e) {
            // get() caches this value too, so the hash is not retried until the game restarts.
            return "HWID-ERROR";
        }
    }

    // ── id прибит на диск ──────────────────────────────────────────────────

    private static Path pinPath() {
        return FabricLoader.getInstance()
                .getConfigDir().resolve("botpanel-hwid.txt");
    }

    private static String readPinned() {
        try {
            Path p = pinPath();
            if (!Files.exists(p)) return null;
            String v = Files.readString(p, StandardCharsets.UTF_8).trim();
            // A missing, empty or unreadable file returns null, so the id is computed and saved
            // again.
            if (v.isEmpty()) return null;
            String n = normalize(v);
            // старый fallback нам не нужен — пусть посчитаем настоящий id
            return "HWID-UNKNOWN".equals(n) ? null : n;
        } catch (Exception e) { return null; }
    }

    private static void savePinned(String id) {
        try {
            Path p = pinPath();
            Files.createDirectories(p.getParent());
            Files.writeString(p, id, StandardCharsets.UTF_8);
        } catch (Exception ignored) {}
    }

    /** Верхний регистр, остаются только латиница, цифры и дефис. */
    private static String normalize(String s) {
        String v = s.trim().toUpperCase().replaceAll("[^A-Z0-9-]", "");
        return v.isEmpty() ? "HWID-UNKNOWN" : v;
    }

    private static String hostname() {
        try {
            String h = InetAddress.getLocalHost().getHostName();
            return h == null ? "" : h.trim();
        } catch (Exception e) { return ""; }
    }

    /**
     * Постоянный системный UUID. На Windows — UUID из Win32_ComputerSystemProduct,
     * на Linux — /etc/machine-id (или /var/lib/dbus/machine-id), на macOS — IOPlatformUUID.
     * Пустая строка, если получить его не удалось.
     */
    private static String machineUuid() {
        String os = nullSafe(System.getProperty("os.name")).toLowerCase();
        try {
            ProcessBuilder pb;
            if (os.contains("win")) {
                // UUID от firmware через CIM
                pb = new ProcessBuilder("powershell", "-NoProfile", "-Command",
                        "(Get-CimInstance Win32_ComputerSystemProduct).UUID");
            } else if (os.contains("mac")) {
                pb = new ProcessBuilder("sh", "-c",
                        "ioreg -rd1 -c IOPlatformExpertDevice | awk '/IOPlatformUUID/ {print $3}'");
            } else {
                pb = new ProcessBuilder("sh", "-c",
                        "cat /etc/machine-id 2>/dev/null || cat /var/lib/dbus/machine-id 2>/dev/null");
            }
            pb.redirectErrorStream(true);
            Process p = pb.start();
            // не ждём дольше 5 с
            if (!p.waitFor(5, TimeUnit.SECONDS)) {
                p.destroyForcibly();
                return "";
            }
            String out;
            try (InputStream in = p.getInputStream()) {
                out = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            // склеиваем вывод в одну строку
            out = out.replace("\r", "").replace("\n", "").trim();
            // Output that is all F, or that starts with eight zeros, is treated as no UUID.
            if (out.isEmpty() || out.equalsIgnoreCase("FFFFFFFF-FFFF-FFFF-FFFF-FFFFFFFFFFFF")
                    || out.startsWith("00000000")) return "";
            return out;
        } catch (Exception e) { return ""; }
    }

    /** Отсортированный список MAC активных интерфейсов, кроме loopback. */
    private static String macList() {
        List<String> macs = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces != null && ifaces.hasMoreElements()) {
                NetworkInterface ni = ifaces.nextElement();
                // Only interfaces that are up and not loopback count, so the input depends on
                // which adapters are up at the time.
                if (ni == null || ni.isLoopback() || !ni.isUp()) continue;
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) sb.append(String.format("%02X", b));
                macs.add(sb.toString());
            }
        } catch (Exception ignored) {}
        Collections.sort(macs); // порядок от Java не гарантирован — фиксируем
        return String.join(",", macs);
    }

    private static String nullSafe(String s) { return s == null ? "" : s; }
}
