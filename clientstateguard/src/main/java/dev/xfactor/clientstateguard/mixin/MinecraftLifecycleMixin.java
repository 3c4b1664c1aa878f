/*
 * Guards Minecraft's session lifecycle by cancelling disconnects, level replacement and screen
 * changes at their head whenever ClientStateSafety asks for it. Every hook passes the Minecraft
 * instance, and the level and screen hooks also pass the incoming argument so the check can judge
 * the new value. Priority 1500 sets where these injections fall relative to other mixins on the
 * same class.
 */
package dev.xfactor.clientstateguard.mixin;

import dev.xfactor.clientstateguard.core.ClientStateSafety;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.client.Minecraft", priority = 1500, remap = false)
abstract class MinecraftLifecycleMixin {
	@Inject(method = "disconnect", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
	private void xfactor$blockSettingsTriggeredDisconnect(CallbackInfo info) {
		if (ClientStateSafety.shouldBlockUnexpectedSingleplayerDisconnect(this)) {
			info.cancel();
		}
	}

	@Inject(method = "setLevel", at = @At("HEAD"), cancellable = true, require = 1, remap = false)
	private void xfactor$blockSettingsTriggeredLevelClear(ClientLevel level, CallbackInfo info) {
		if (ClientStateSafety.shouldBlockUnexpectedLevelClear(this, level)) {
			info.cancel();
		}
	}

	/**
	 * require = 0 lets loading continue if this overload is absent, and both screen hooks share
	 * one check so either entry point is covered.
	 */
	@Inject(method = "setScreenAndShow(Lnet/minecraft/client/gui/screens/Screen;)V", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
	private void xfactor$observeSetScreenAndShow(Screen screen, CallbackInfo info) {
		if (ClientStateSafety.shouldBlockUnexpectedScreenChange(this, screen)) {
			info.cancel();
		}
	}

	@Inject(method = "setScreen(Lnet/minecraft/client/gui/screens/Screen;)V", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
	private void xfactor$observeSetScreen(Screen screen, CallbackInfo info) {
		if (ClientStateSafety.shouldBlockUnexpectedScreenChange(this, screen)) {
			info.cancel();
		}
	}
}
