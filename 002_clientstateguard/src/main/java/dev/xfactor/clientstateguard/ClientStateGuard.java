/*
 * Fabric client entry point whose only work is printing a tagged load message to standard output
 * on startup.
 */
package dev.xfactor.clientstateguard;

import net.fabricmc.api.ClientModInitializer;

public final class ClientStateGuard implements ClientModInitializer {
	public static final String TAG = "[Client State Guard] ";

	@Override
	public void onInitializeClient() {
		System.out.println(TAG + "Loaded 1.0.6 for Minecraft 26.2.");
	}
}
