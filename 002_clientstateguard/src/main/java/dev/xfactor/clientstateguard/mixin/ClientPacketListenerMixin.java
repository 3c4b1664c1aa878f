/*
 * Hooks the start of three entity-update handlers in the client packet listener and cancels the
 * handler when ClientStateSafety says to drop it. Each check receives the listener instance, not
 * the packet.
 */
package dev.xfactor.clientstateguard.mixin;

import dev.xfactor.clientstateguard.core.ClientStateSafety;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * With remap = false, the target class and method names are matched exactly as written, so they
 * must equal the runtime names.
 */
@Mixin(targets = "net.minecraft.client.multiplayer.ClientPacketListener", remap = false)
abstract class ClientPacketListenerMixin {
	/**
	 * With require = 1, mixin application fails if this handler cannot be found, rather than
	 * silently skipping the guard.
	 */
	@Inject(method = "handleEntityPositionSync", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
	private void xfactor$dropLateEntityPositionSync(CallbackInfo ci) {
		if (ClientStateSafety.shouldDropEntityPositionSync(this)) {
			ci.cancel();
		}
	}

	@Inject(method = "handleSetEntityMotion", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
	private void xfactor$dropLateSetEntityMotion(CallbackInfo ci) {
		if (ClientStateSafety.shouldDropSetEntityMotion(this)) {
			ci.cancel();
		}
	}

	@Inject(method = "handleSetEntityData", at = @At("HEAD"), cancellable = true, remap = false, require = 1)
	private void xfactor$dropEntityDataWithoutLevel(CallbackInfo ci) {
		if (ClientStateSafety.shouldDropSetEntityData(this)) {
			ci.cancel();
		}
	}
}
