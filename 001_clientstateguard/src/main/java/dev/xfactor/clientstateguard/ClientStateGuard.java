package dev.xfactor.clientstateguard;

import net.fabricmc.api.ClientModInitializer;

/**
 * Client-side state guard for late gameplay packets and stale menu windows.
 */
public final class ClientStateGuard implements ClientModInitializer {
	public static final String TAG = "[Client State Guard] ";

	@Override
	public void onInitializeClient() {
		System.out.println(TAG + "Loaded 1.0.2 for Minecraft 26.2.");
	}
}
