/*
 * Calls BotPanelClient.onClientTick at the end of every run of class_310.method_1574, after the
 * method's own work. With require = 0, the game runs without the hook if the target is absent.
 */
package com.drabeno.mixin;

import com.drabeno.BotPanelClient;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_310.class)
public class MinecraftClientMixin {
    @Inject(method = "method_1574", at = @At("TAIL"), require = 0)
    private void botpanel$onTick(CallbackInfo ci) {
        BotPanelClient.onClientTick();
    }
}
