package com.drabeno;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Статус в Discord (Rich Presence) через локальный IPC-сокет клиента Discord.
 * Без app id или без запущенного Discord ничего не делает и не ругается.
 * Вся работа с сокетом — в своём daemon-потоке, игровой поток только ставит задачу.
 */
public class KarenDiscord {

    /** Подключаться к Discord пробуем не чаще раза в 3 с. */
    private static final long RETRY_MS = 3000;
    /** Сколько ждём ответа на рукопожатие. */
    private static final long REPLY_MS = 3000;

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BotPanel-Discord");
        t.setDaemon(true);
        return t;
    });
    /** Задача уже в очереди — вторую не ставим. */
    private static final AtomicBoolean queued = new AtomicBoolean(false);

    private static volatile String appId = null;
    /** Статус, который должен стоять в Discord. */
    private static volatile String wanted = null;

    // Touched only on the executor thread.
    private static Pipe pipe = null;
    /** Статус, который Discord уже получил по текущему соединению. */
    private static String sent = null;
    private static long lastAttempt = 0;

    /** Запоминает app id; пустой — Discord не трогаем вовсе. */
    public static void start(String id) {
        appId = id == null || id.isBlank() ? null : id.trim();
        poke();
    }

    /** Вызывается раз в секунду; в Discord уходит только изменившийся статус. */
    public static void set(String state) {
        wanted = state;
        poke();
    }

    private static void poke() {
        if (appId == null) return;
        // Each pass also drains replies and notices a closed socket, so a restarted Discord gets
        // the current status again.
        if (queued.compareAndSet(false, true)) {
            executor.execute(() -> {
                queued.set(false);
                sync();
            });
        }
    }

    private static void sync() {
        try {
            if (pipe != null && !drain()) close();
            if (pipe == null) {
                long now = System.currentTimeMillis();
                if (now - lastAttempt < RETRY_MS) return;
                lastAttempt = now;
                connect();
            }
            String st = wanted;
            if (st != null && !st.equals(sent)) {
                send(1, activity(st));
                sent = st;
            }
        } catch (Exception e) {
            // Discord не запущен или закрыл сокет: тихо ждём следующей попытки.
            close();
        }
    }

    private static void connect() throws IOException {
        pipe = open();
        JsonObject hs = new JsonObject();
        hs.addProperty("v", 1);
        hs.addProperty("client_id", appId);
        send(0, hs);
        // Discord answers the handshake with a READY dispatch (op 1) or closes with op 2.
        long until = System.currentTimeMillis() + REPLY_MS;
        ByteBuffer head = ByteBuffer.wrap(readFully(8, until)).order(ByteOrder.LITTLE_ENDIAN);
        int op = head.getInt();
        int len = head.getInt();
        if (len < 0 || len > (1 << 20)) throw new IOException("bad frame");
        byte[] body = readFully(len, until);
        if (op != 1)
            throw new IOException("Discord отказал: " + new String(body, StandardCharsets.UTF_8));
        BotPanelClient.LOG.info("[Karen] Discord подключён");
    }

    private static JsonObject activity(String state) {
        JsonObject act = new JsonObject();
        act.addProperty("state", state);
        JsonObject args = new JsonObject();
        args.addProperty("pid", ProcessHandle.current().pid());
        args.add("activity", act);
        JsonObject o = new JsonObject();
        o.addProperty("cmd", "SET_ACTIVITY");
        o.add("args", args);
        o.addProperty("nonce", UUID.randomUUID().toString());
        return o;
    }

    private static void send(int op, JsonObject json) throws IOException {
        byte[] data = json.toString().getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(op).putInt(data.length).put(data).flip();
        pipe.write(b);
    }

    /** Выбрасывает пришедшие ответы; false — Discord закрыл соединение. */
    private static boolean drain() throws IOException {
        byte[] buf = new byte[4096];
        int n;
        while ((n = pipe.readNow(buf, 0, buf.length)) > 0) {}
        return n == 0;
    }

    private static byte[] readFully(int len, long until) throws IOException {
        byte[] b = new byte[len];
        int off = 0;
        while (off < len) {
            int n = pipe.readNow(b, off, len - off);
            if (n < 0) throw new IOException("closed");
            if (n == 0) {
                if (System.currentTimeMillis() > until) throw new IOException("no reply");
                pause();
            }
            off += Math.max(n, 0);
        }
        return b;
    }

    private static void close() {
        if (pipe != null) {
            try { pipe.close(); } catch (Exception ignored) {}
        }
        pipe = null;
        sent = null;
    }

    private static void pause() throws IOException {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /** Сокет Discord: discord-ipc-0 в XDG_RUNTIME_DIR, иначе TMPDIR, TMP, TEMP, иначе /tmp. */
    private static Path ipcPath() {
        for (String k : new String[] {"XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP"}) {
            String v = System.getenv(k);
            if (v != null && !v.isEmpty()) return Path.of(v, "discord-ipc-0");
        }
        return Path.of("/tmp", "discord-ipc-0");
    }

    /** Соединение с Discord: Unix-сокет или именованный канал Windows. */
    private interface Pipe {
        void write(ByteBuffer b) throws IOException;

        /** Читает только то, что уже пришло: 0 — пока ничего, -1 — канал закрыт. */
        int readNow(byte[] b, int off, int len) throws IOException;

        void close() throws IOException;
    }

    private static Pipe open() throws IOException {
        if (System.getProperty("os.name", "").toLowerCase().startsWith("windows")) {
            RandomAccessFile f = new RandomAccessFile("\\\\.\\pipe\\discord-ipc-0", "rw");
            return new Pipe() {
                public void write(ByteBuffer b) throws IOException {
                    f.write(b.array(), b.position(), b.remaining());
                }

                public int readNow(byte[] b, int off, int len) throws IOException {
                    // For a pipe, length() is the number of bytes waiting to be read.
                    long n = f.length();
                    return n > 0 ? f.read(b, off, (int) Math.min(n, len)) : 0;
                }

                public void close() throws IOException { f.close(); }
            };
        }
        SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            ch.connect(UnixDomainSocketAddress.of(ipcPath()));
            ch.configureBlocking(false);
        } catch (IOException e) {
            ch.close();
            throw e;
        }
        return new Pipe() {
            public void write(ByteBuffer b) throws IOException {
                long until = System.currentTimeMillis() + REPLY_MS;
                while (b.hasRemaining()) {
                    if (ch.write(b) > 0) continue;
                    if (System.currentTimeMillis() > until) throw new IOException("write timeout");
                    pause();
                }
            }

            public int readNow(byte[] b, int off, int len) throws IOException {
                return ch.read(ByteBuffer.wrap(b, off, len));
            }

            public void close() throws IOException { ch.close(); }
        };
    }
}
