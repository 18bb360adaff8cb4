// Заглушка игры (stand-in): главный класс — окно GLFW без графического API, 20 тиков в секунду,
// каждый кадр рисуется в изображение (F2 сохраняет его в screenshots/ как PNG).
package net.minecraft.client.main;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import javax.imageio.ImageIO;

import net.minecraft.class_1041;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_425;
import net.minecraft.class_442;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;

public class Main {
    public static void main(String[] args) throws Exception {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW не запустился (нет дисплея?)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_CLIENT_API, GLFW.GLFW_NO_API);
        // The window is a fixed 960x540 with GUI scale 2, whereas the game starts at 854x480 and
        // takes the scale from options.
        int w = 960, h = 540;
        long handle = GLFW.glfwCreateWindow(w, h, "Minecraft 1.21.8", 0, 0);
        if (handle == 0) throw new IllegalStateException("окно GLFW не создано");
        class_310 mc = new class_310(new class_1041(handle, w, h, 2));
        GLFW.glfwSetKeyCallback(handle, mc.field_1774::method_1466);
        GLFW.glfwSetCharModsCallback(handle, mc.field_1774::method_1457);
        GLFW.glfwSetCursorPosCallback(handle, mc.field_1729::method_1600);
        GLFW.glfwSetMouseButtonCallback(handle, mc.field_1729::method_1601);
        mc.method_18502(new class_425(mc));
        mc.method_1507(new class_442());

        BufferedImage frame = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        long nextTick = System.nanoTime();
        while (mc.isRunning() && !GLFW.glfwWindowShouldClose(handle)) {
            GLFW.glfwPollEvents();
            mc.runTasks();
            for (int n = 0; System.nanoTime() >= nextTick && n < 10; n++) {
                mc.method_1574();
                nextTick += 50_000_000L;
            }
            mc.field_1729.method_1606(0.033);
            class_332 ctx = new class_332(frame, 2);
            ctx.method_25294(0, 0, w / 2, h / 2, 0xFF000000);
            mc.render(ctx, (int) mc.field_1729.scaledX(), (int) mc.field_1729.scaledY());
            if (mc.field_1774.screenshotRequested) {
                mc.field_1774.screenshotRequested = false;
                Path dir = Path.of(System.getProperty("fabric.gameDir", "."), "screenshots");
                Files.createDirectories(dir);
                File f = dir.resolve(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss.SSS")) + ".png").toFile();
                ImageIO.write(frame, "png", f);
                // Printed to standard output only; the game posts this message in chat.
                System.out.println("Saved screenshot as " + f.getName());
            }
            // Pacing is a fixed 30 ms sleep, not the game's framerate-limit option.
            Thread.sleep(30);
        }
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}
