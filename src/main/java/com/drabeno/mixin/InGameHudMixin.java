/*
 * While BotControlManager is active, cancels class_329.method_1753 at its head and draws
 * BotControlManager.render in its place. Any throwable from that drawing goes to renderFailed
 * instead of escaping the frame. With require = 0, the hook is skipped if the target method is not
 * found.
 */
package com.drabeno.mixin;

import com.drabeno.BotControlManager;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public class InGameHudMixin {
    @Inject(method = "method_1753", at = @At("HEAD"), cancellable = true, require = 0)
    private void botpanel$render(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        if (BotControlManager.isActive()) {
            ci.cancel();
            try { BotControlManager.render(context); } catch (Throwable t) { BotControlManager.renderFailed(t); }
        }
    }
}
