// Stand-in for Minecraft's ClientboundStartConfigurationPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Minecraft types this packet to ClientGamePacketListener, not ClientPacketListener.
 */
public class ClientboundStartConfigurationPacket implements Packet<ClientPacketListener> {
    @Override
    public void handle(ClientPacketListener listener) {
        listener.handleConfigurationStart(this);
    }
}
