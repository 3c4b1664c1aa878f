// Stand-in for Minecraft's singleplayer server; no server runs.
package net.minecraft.client.server;

public class IntegratedServer {
}
