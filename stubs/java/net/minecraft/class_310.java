// Заглушка игры (stand-in, не сама игра): MinecraftClient — только то, что зовёт мод, и очередь задач.
package net.minecraft;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class class_310 {
    private static volatile class_310 instance;

    private final class_1041 window;
    public class_437 field_1755;   // currentScreen
    public class_638 field_1687;   // world
    public class_746 field_1724;   // player
    public final class_327 field_1772 = new class_327();     // textRenderer
    public final class_315 field_1690 = new class_315();     // options
    public final class_329 field_1705 = new class_329();     // inGameHud
    public final class_309 field_1774 = new class_309(this); // keyboard
    public final class_312 field_1729 = new class_312(this); // mouse
    private final class_3300 resources = new class_3300();
    private class_4071 overlay;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public class_310(class_1041 window) {
        this.window = window;
        instance = this;
    }

    public static class_310 method_1551() { return instance; }

    public class_1041 method_22683() { return window; }

    public class_4071 method_18506() { return overlay; }

    public void method_18502(class_4071 overlay) { this.overlay = overlay; }

    public class_3300 method_1478() { return resources; }

    /** setScreen: без мира и без экрана игра показывает титульный экран. */
    public void method_1507(class_437 screen) {
        if (field_1755 != null) field_1755.method_25432();
        if (screen == null && field_1687 == null) screen = new class_442();
        field_1755 = screen;
        if (screen != null) screen.method_25423(this, window.method_4486(), window.method_4502());
    }

    /** scheduleStop. */
    public void method_1592() { running = false; }

    public boolean isRunning() { return running; }

    public void execute(Runnable task) { tasks.add(task); }

    /** Выполняет задачи, отправленные в игровой поток. */
    public void runTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) r.run();
    }

    /** Игровой тик (20 в секунду): экран и игрок. */
    public void method_1574() {
        if (field_1755 != null) field_1755.method_25393();
        if (field_1724 != null) field_1724.method_5773();
    }

    /** Кадр: мир с HUD, поверх экран, поверх всего оверлей загрузки. */
    public void render(class_332 ctx, int mouseX, int mouseY) {
        if (field_1687 != null) {
            ctx.method_25296(0, 0, ctx.method_51421(), ctx.method_51443(), 0xFF78A7FF, 0xFF5D8A3A);
            field_1705.method_1753(ctx, new class_9779() {});
        }
        if (field_1755 != null) field_1755.method_25394(ctx, mouseX, mouseY, 0f);
        if (overlay != null) overlay.method_25394(ctx, mouseX, mouseY, 0f);
    }
}
