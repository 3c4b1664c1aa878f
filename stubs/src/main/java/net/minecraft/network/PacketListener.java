// Stand-in for Minecraft's packet listener type.
package net.minecraft.network;

public interface PacketListener {
}
