// Заглушка игры (stand-in): ClientWorld — загруженный мир.
package net.minecraft;

public class class_638 {
}
