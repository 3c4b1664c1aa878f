// Stand-in for Minecraft's packet type: a packet hands itself to its listener's handler.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    void handle(T listener);
}
