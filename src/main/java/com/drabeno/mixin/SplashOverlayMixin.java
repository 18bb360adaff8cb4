/*
 * After class_425.method_25394 finishes drawing, draws KarenLoading on top, passing the context
 * size, field_17770 and a fade value. Throwables are swallowed, so a failure leaves the stock
 * overlay as drawn.
 */
package com.drabeno.mixin;

import com.drabeno.KarenLoading;

import net.minecraft.class_156;
import net.minecraft.class_332;
import net.minecraft.class_425;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Свой экран загрузки поверх ванильного. */
@Mixin(class_425.class)
public class SplashOverlayMixin {
    @Shadow private float field_17770;
    @Shadow private long field_17771;

    @Inject(method = "method_25394", at = @At("TAIL"), require = 0)
    private void botpanel$loading(class_332 context, int mouseX, int mouseY, float delta, CallbackInfo ci) {
        try {
            float fade = 1f;
            // Once field_17771 holds a time, fade drops by one per 1000 units of method_658 since
            // then. For example, 400 units later gives 0.6, and past 1000 it is clamped to 0.
            if (this.field_17771 > -1L) {
                fade = 1f - (class_156.method_658() - this.field_17771) / 1000f;
            }
            KarenLoading.render(context, context.method_51421(), context.method_51443(), field_17770, Math.max(0f, fade));
        } catch (Throwable ignored) {}
    }
}
