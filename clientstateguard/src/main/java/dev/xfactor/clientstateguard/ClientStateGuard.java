/*
 * Registers as the Fabric client entry point and does nothing but print a load message, prefixed
 * with TAG, to standard output.
 */
package dev.xfactor.clientstateguard;

import net.fabricmc.api.ClientModInitializer;

public final class ClientStateGuard implements ClientModInitializer {
	public static final String TAG = "[Client State Guard] ";

	@Override
	public void onInitializeClient() {
		System.out.println(TAG + "Loaded 1.0.11 for Minecraft 26.2.");
	}
}
