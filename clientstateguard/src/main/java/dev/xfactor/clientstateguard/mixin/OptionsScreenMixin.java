/*
 * Hooks the options screen's close action and lets ClientStateSafety decide whether it takes over;
 * when it returns true, the original onClose body is skipped entirely.
 */
package dev.xfactor.clientstateguard.mixin;

import dev.xfactor.clientstateguard.core.ClientStateSafety;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.gui.screens.options.OptionsScreen", remap = false)
abstract class OptionsScreenMixin {
    @Inject(
        method = "onClose",
        at = @At("HEAD"),
        cancellable = true,
        require = 1,
        remap = false
    )
    private void xfactor$avoidStalePauseScreen(CallbackInfo callbackInfo) {
        // A false result lets the original close logic run unchanged.
        if (ClientStateSafety.handleOptionsClose(this)) {
            callbackInfo.cancel();
        }
    }
}
