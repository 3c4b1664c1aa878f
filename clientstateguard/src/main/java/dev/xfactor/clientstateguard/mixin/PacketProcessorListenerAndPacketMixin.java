/*
 * Checks each queued listener-and-packet pair just before it is handled, and cancels handling when
 * ClientStateSafety decides the queued packet should be dropped.
 */
package dev.xfactor.clientstateguard.mixin;

import dev.xfactor.clientstateguard.core.ClientStateSafety;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.network.PacketProcessor$ListenerAndPacket", remap = false)
abstract class PacketProcessorListenerAndPacketMixin {
    @Inject(
        method = "handle",
        at = @At("HEAD"),
        cancellable = true,
        require = 1,
        remap = false
    )
    private void xfactor$dropLateOrDrainedPackets(CallbackInfo callbackInfo) {
        // Cancelling at the head means a dropped packet's handling does nothing at all, rather
        // than running part of it.
        if (ClientStateSafety.shouldDropQueuedPacket(this)) {
            callbackInfo.cancel();
        }
    }
}
