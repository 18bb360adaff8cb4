// Заглушка игры (stand-in): RenderTickCounter.
package net.minecraft;

public interface class_9779 {
}
