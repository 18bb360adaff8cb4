package com.drabeno;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_442;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BotPanelClient implements ClientModInitializer {
    public static final Logger LOG = LoggerFactory.getLogger("BotPanel");
    public static BotApi API;
    public static AuthApi AUTH;

    /** Папки с настройками игры; сейчас это только папка конфигов Fabric. */
    public static List<Path> gameConfigDirs() {
        List<Path> out = new ArrayList<>();
        // Failure to get the folder yields an empty list instead of an exception.
        try { out.add(FabricLoader.getInstance().getConfigDir()); } catch (Exception ignored) {}
        return out;
    }

    /** Был ли нажат правый Shift в прошлый тик — чтобы ловить само нажатие. */
    private static boolean rightShiftDown = false;

    @Override
    public void onInitializeClient() {
        // Assigned before anything touches BotControlManager, which copies this field once when it
        // loads.
        API = new BotApi();
        API.start();
        AUTH = new AuthApi();
        // HWID считаем заранее в фоне: его расчёт запускает внешнюю команду и может
        // занять секунды, а к авторизации он уже должен лежать в кэше.
        HardwareId.warmUp();
        AUTH.start();
        KarenDiscord.start(API.getConfig().discordAppId);
        LOG.info("Karen загружен, правый шифт - меню");
    }

    public static void onClientTick() {
        class_310 mc = class_310.method_1551();
        if (mc == null || mc.method_22683() == null) return;
        long win = mc.method_22683().method_4490();
        // GLFW is polled directly, so Right Shift is seen even while any screen is open.
        boolean down = GLFW.glfwGetKey(win, GLFW.GLFW_KEY_RIGHT_SHIFT) == GLFW.GLFW_PRESS;

        // Ванильный титульный экран подменяем своим; в первый раз — через интро.
        if (mc.field_1755 != null && mc.field_1755.getClass() == class_442.class
                && mc.method_18506() == null && !KarenTitle.vanilla) {
            // The intro plays only once per game run; later replacements go straight to
            // KarenTitle.
            if (!introShown) {
                introShown = true;
                mc.method_1507(new KarenIntro(new KarenTitle()));
            } else {
                mc.method_1507(new KarenTitle());
            }
        }

        // Acts on the press edge only, so holding Right Shift toggles once.
        boolean pressed = down && !rightShiftDown;
        rightShiftDown = down;

        if (pressed) {
            // Right Shift leaves control mode even over another screen. Outside control mode the
            // panel opens only from the game or a title screen, so other screens are not closed.
            if (BotControlManager.isActive()) {
                // из режима управления — в чистую панель
                BotControlManager.exit();
                mc.method_1507(openScreen());
                // Returning here skips BotControlManager.tick() for this tick.
                return;
            }
            if (mc.field_1755 == null || mc.field_1755 instanceof class_442
                    || mc.field_1755 instanceof KarenTitle) {
                mc.method_1507(openScreen());
                return;
            }
        }

        // шорткаты «поговорить с ботом»: T и /
        if (BotControlManager.isActive() && mc.field_1755 == null) {
            boolean t = GLFW.glfwGetKey(win, GLFW.GLFW_KEY_T) == GLFW.GLFW_PRESS;
            boolean sl = GLFW.glfwGetKey(win, GLFW.GLFW_KEY_SLASH) == GLFW.GLFW_PRESS;
            if (t && !tDown) BotControlManager.openChat("");
            else if (sl && !slashDown) BotControlManager.openChat("/");
            tDown = t;
            slashDown = sl;
        } else {
            // Edges reset while control is off or a screen is open, so T still held when a screen
            // closes counts as a new press.
            tDown = false; slashDown = false;
        }

        // режим управления работает поверх ЛЮБОЙ игры, не обязательно в главном меню
        BotControlManager.tick();
        updateDiscord(mc);
    }

    private static boolean introShown = false;

    private static long lastDiscord = 0;
    private static void updateDiscord(class_310 mc) {
        long now = System.currentTimeMillis();
        // Presence is updated at most once a second.
        if (now - lastDiscord < 1000) return;
        lastDiscord = now;
        int bots = API != null ? API.getState().bots.size() : 0;
        String st;
        if (BotControlManager.isActive()) st = "смотрит за ботом";
        else if (bots > 0) st = "ботов: " + bots;
        else if (mc.field_1687 != null) st = "в игре";
        else st = "в главном меню";
        KarenDiscord.set(st);
    }

    private static boolean tDown = false;
    private static boolean slashDown = false;

    private static class_437 openScreen() {
        return new KarenScreen();
    }
}
