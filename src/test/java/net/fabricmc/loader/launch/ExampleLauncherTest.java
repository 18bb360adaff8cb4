package net.fabricmc.loader.launch;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Мод запускается так, как его запускает загрузчик: миксин тика зовёт BotPanelClient.onClientTick. */
class ExampleLauncherTest {
    @Test
    void tickMixinReplacesVanillaTitle(@TempDir Path dir) throws Throwable {
        Class<?> main = ExampleLauncher.launch(dir);
        Thread game = new Thread(() -> {
            try { main.getMethod("main", String[].class).invoke(null, (Object) new String[0]); }
            catch (Exception e) { throw new RuntimeException(e); }
        });
        game.start();
        Class<?> mc = Class.forName("net.minecraft.class_310", false, main.getClassLoader());
        String screen = "";
        Object client = null;
        // Оверлей загрузки уходит через ~4 с; первый тик после него подменяет ванильный титул интро мода.
        for (int i = 0; i < 200 && !screen.startsWith("com.drabeno."); i++) {
            Thread.sleep(100);
            client = mc.getMethod("method_1551").invoke(null);
            Object s = client == null ? null : mc.getField("field_1755").get(client);
            screen = s == null ? "" : s.getClass().getName();
        }
        if (client != null) mc.getMethod("method_1592").invoke(client);
        game.join(5000);
        assertTrue(screen.equals("com.drabeno.KarenIntro"), screen);
        assertTrue(Files.isRegularFile(dir.resolve("config/botpanel.json")));
    }
}
