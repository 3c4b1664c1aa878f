/*
 * Guards each queued listener-and-packet entry by asking ClientStateSafety, before handling,
 * whether to drop it.
 */
package dev.xfactor.clientstateguard.mixin;

import dev.xfactor.clientstateguard.core.ClientStateSafety;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.network.PacketProcessor$ListenerAndPacket", remap = false)
abstract class PacketProcessorListenerAndPacketMixin {
	/**
	 * Cancelling at HEAD means a dropped entry's handle body never runs; the check receives this
	 * pair instance.
	 */
	@Inject(method = "handle", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
	private void xfactor$isolateStaleSessionPackets(CallbackInfo ci) {
		if (ClientStateSafety.shouldDropQueuedPacket(this)) {
			ci.cancel();
		}
	}
}
