/*
 * Short-circuits the pause screen's custom-additions lookup whenever ClientStateSafety asks for
 * suppression, returning the value from ClientStateSafety.emptyCustomAdditions instead of running
 * the original method.
 */
package dev.xfactor.clientstateguard.mixin;

import dev.xfactor.clientstateguard.core.ClientStateSafety;

import java.util.Optional;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.gui.screens.PauseScreen", remap = false)
abstract class PauseScreenMixin {
    @Inject(
        method = "getCustomAdditions",
        at = @At("HEAD"),
        cancellable = true,
        require = 1,
        remap = false
    )
    private void xfactor$avoidMissingPlayerCustomAdditions(
        CallbackInfoReturnable<Optional<?>> callbackInfoReturnable
    ) {
        if (ClientStateSafety.shouldSuppressPauseCustomAdditions(this)) {
            // setReturnValue also cancels the original method, so the original lookup body is
            // never reached on this path.
            callbackInfoReturnable.setReturnValue(ClientStateSafety.emptyCustomAdditions());
        }
    }
}
