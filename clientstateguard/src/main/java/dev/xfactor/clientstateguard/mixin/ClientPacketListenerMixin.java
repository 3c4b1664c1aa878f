/*
 * Cancels four client packet handlers at their head whenever the matching ClientStateSafety check
 * returns true, so the handler body never runs for that packet. Each hook passes the listener
 * itself to its check, and no state is kept in this class. With require = 1, mixin application
 * fails if any of the four target methods cannot be found, and the order in which packets arrive
 * is left to the caller.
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
	 * With remap = false, the method names are matched exactly as written, with no mapping lookup.
	 */
	@Inject(method = "handleEntityPositionSync", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
	private void xfactor$dropLateEntityPositionSync(CallbackInfo info) {
		if (ClientStateSafety.shouldDropEntityPositionSync(this)) {
			info.cancel();
		}
	}

	@Inject(method = "handleSetEntityMotion", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
	private void xfactor$dropLateSetEntityMotion(CallbackInfo info) {
		if (ClientStateSafety.shouldDropSetEntityMotion(this)) {
			info.cancel();
		}
	}

	@Inject(method = "handleSetEntityData", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
	private void xfactor$dropEntityDataWithoutLevel(CallbackInfo info) {
		if (ClientStateSafety.shouldDropSetEntityData(this)) {
			info.cancel();
		}
	}

	@Inject(method = "handleSetTime", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
	private void xfactor$dropTimeUpdateWithoutLevel(CallbackInfo info) {
		if (ClientStateSafety.shouldDropSetTime(this)) {
			info.cancel();
		}
	}
}
