// Заглушка игры (stand-in): SharedConstants — версия игры.
package net.minecraft;

public class class_155 {
    public record GameVersion(String name) {}

    public static GameVersion method_16673() { return new GameVersion("1.21.8"); }
}
