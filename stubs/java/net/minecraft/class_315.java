// Заглушка игры (stand-in): GameOptions — настройки игры.
package net.minecraft;

public class class_315 {
}
