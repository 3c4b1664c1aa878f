// Stand-in for Minecraft's packet processor: a queued packet is handed to its listener.
package net.minecraft.network;

import net.minecraft.network.protocol.Packet;

public final class PacketProcessor {
    private PacketProcessor() {
    }

    public record ListenerAndPacket<T extends PacketListener>(T listener, Packet<T> packet) {
        public void handle() {
            packet.handle(listener);
        }
    }
}
