package com.drabeno.mixin;

import com.drabeno.BotControlManager;

import net.minecraft.class_10185;
import net.minecraft.class_743;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Глушит ввод движения игрока, пока активно управление ботом:
 * векторы обнуляются, ввод заменяется пустым.
 */
@Mixin(class_743.class)
public class KeyboardInputMixin {
	/**
	 * Fields are zeroed before cancelling so values left over from the last tick don't keep moving
	 * the player.
	 */
	@Inject(method = "method_3129", at = @At("HEAD"), cancellable = true, require = 0)
	private void botpanel$tick(CallbackInfo ci) {
		if (!BotControlManager.isActive()) return;
		try {
			// вектор 0, нулевой ввод, без прыжка/приседа/спринта
			class_743 self = (class_743) (Object) this;
			self.field_3905 = 0; // left
			self.field_3907 = 0; // forward
			self.field_54155 = new class_10185(false, false, false, false, false, false, false);
		} catch (Throwable ignored) {}
		// The cancel runs even if zeroing threw, so vanilla movement input stays blocked.
		ci.cancel();
	}
}
