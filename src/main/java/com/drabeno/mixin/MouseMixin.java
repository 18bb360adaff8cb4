/*
 * While bot control is active, keeps mouse input from reaching the game. The movement update in
 * method_1606 is cancelled. Button events in method_1601 are cancelled unless a screen is open, so
 * buttons on screens still get clicks.
 */
package com.drabeno.mixin;

import com.drabeno.BotControlManager;

import net.minecraft.class_310;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public class MouseMixin {
    @Shadow private double field_1789; // accumulatedDX
    @Shadow private double field_1787; // accumulatedDY

    @Inject(method = "method_1606", at = @At("HEAD"), cancellable = true, require = 0)
    private void botpanel$updateMouse(double delta, CallbackInfo ci) {
        if (BotControlManager.isActive()) {
            // Both shadowed fields are zeroed before cancelling, so their stored values are
            // discarded rather than applied by a later call.
            field_1789 = 0;
            field_1787 = 0;
            ci.cancel();
        }
    }

    // ЛКМ/ПКМ в мир — глушим, пока активно управление ботом. Экран не трогаем (кнопки панели).
    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true, require = 0)
    private void botpanel$onMouseButton(long window, int button, int action, int mods, CallbackInfo ci) {
        if (!BotControlManager.isActive()) return;
        if (class_310.method_1551().field_1755 != null) return;
        ci.cancel();
    }
}
