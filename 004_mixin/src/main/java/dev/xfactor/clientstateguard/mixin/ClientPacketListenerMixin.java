/*
 * Intercepts two client packet handlers at their start and skips the handler body whenever
 * ClientStateSafety says the packet should be dropped, passing the listener instance itself for
 * that decision.
 */
package dev.xfactor.clientstateguard.mixin;

import dev.xfactor.clientstateguard.core.ClientStateSafety;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.multiplayer.ClientPacketListener", remap = false)
abstract class ClientPacketListenerMixin {
    /**
     * require = 1 makes mixin application fail if this handler cannot be found, instead of letting
     * the game run with the handler unhooked.
     */
    @Inject(
        method = "handleEntityPositionSync",
        at = @At("HEAD"),
        cancellable = true,
        require = 1,
        remap = false
    )
    private void xfactor$dropLateEntityPositionSync(CallbackInfo callbackInfo) {
        if (ClientStateSafety.shouldDropEntityPositionSync(this)) {
            callbackInfo.cancel();
        }
    }

    @Inject(
        method = "handleSetEntityMotion",
        at = @At("HEAD"),
        cancellable = true,
        require = 1,
        remap = false
    )
    private void xfactor$dropLateSetEntityMotion(CallbackInfo callbackInfo) {
        if (ClientStateSafety.shouldDropSetEntityMotion(this)) {
            callbackInfo.cancel();
        }
    }
}
