/*
 * Calls ClientStateSafety with the Sodium video settings screen at the start of each init, without
 * cancelling anything. @Pseudo lets the mixin name a class that may not exist, so loading does not
 * fail when Sodium is absent.
 */
package dev.xfactor.clientstateguard.mixin;

import dev.xfactor.clientstateguard.core.ClientStateSafety;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen", priority = 2000, remap = false)
abstract class SodiumVideoSettingsScreenMixin {
	@Inject(method = "init", at = @At("HEAD"), require = 1, remap = false)
	private void xfactor$armLiveSessionProtection(CallbackInfo info) {
		ClientStateSafety.observeSodiumVideoSettingsScreen(this);
	}
}
