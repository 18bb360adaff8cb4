package com.drabeno;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.*;

/** Переменную BOTPANEL_HWID из Java не задать: проверяем файл и расчёт. */
class HardwareIdTest {
    static Path pin;

    @BeforeAll
    static void setUp() throws Exception {
        assumeTrue(System.getenv("BOTPANEL_HWID") == null);
        Path game = Files.createTempDirectory("hwid-test");
        System.setProperty("fabric.gameDir", game.toString());
        pin = Files.createDirectories(game.resolve("config")).resolve("botpanel-hwid.txt");
    }

    /** Сбрасывает кэш и считает id заново. */
    static String fresh() throws Exception {
        Field f = HardwareId.class.getDeclaredField("cached");
        f.setAccessible(true);
        f.set(null, null);
        return HardwareId.get();
    }

    @Test
    void pinnedIdIsUsed() throws Exception {
        Files.writeString(pin, " ab12-cd34-EF56-7890\n");
        assertEquals("AB12-CD34-EF56-7890", fresh());
    }

    @Test
    void unusablePinIsReplacedByComputedId() throws Exception {
        Files.writeString(pin, "???");
        String id = fresh();
        assertTrue(id.matches("[0-9A-F]{4}(-[0-9A-F]{4}){3}"), id);
        assertEquals(id, Files.readString(pin));
    }
}
