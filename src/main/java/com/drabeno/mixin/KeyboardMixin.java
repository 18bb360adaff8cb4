/*
 * Intercepts key events at the head of class_309.method_1466 while bot control is active and no
 * screen is open. A press of T opens the chat empty, and a press of slash opens it with "/".
 * Either key is then cancelled, so the game does not also handle it. Releases, repeats and all
 * other keys pass through unchanged.
 */
package com.drabeno.mixin;

import com.drabeno.BotControlManager;

import net.minecraft.class_309;
import net.minecraft.class_310;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Хоткеи чата, пока активно управление ботом. */
@Mixin(class_309.class)
public class KeyboardMixin {
	@Inject(method = "method_1466", at = @At("HEAD"), cancellable = true, require = 0)
	private void botpanel$onKey(long window, int key, int scancode, int action, int modifiers, CallbackInfo ci) {
		if (!BotControlManager.isActive()) return;
		if (action != GLFW.GLFW_PRESS) return;
		if (class_310.method_1551().field_1755 != null) return; // поверх экрана — не наше
		if (key == GLFW.GLFW_KEY_T) { BotControlManager.openChat(""); ci.cancel(); }          // T — чат
		else if (key == GLFW.GLFW_KEY_SLASH) { BotControlManager.openChat("/"); ci.cancel(); } // / — команда
	}
}
