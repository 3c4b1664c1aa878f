// Stand-in for Minecraft's ClientboundEntityPositionSyncPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Holds no entity id or position, unlike Minecraft's.
 */
public class ClientboundEntityPositionSyncPacket implements Packet<ClientPacketListener> {
    @Override
    public void handle(ClientPacketListener listener) {
        listener.handleEntityPositionSync(this);
    }
}
