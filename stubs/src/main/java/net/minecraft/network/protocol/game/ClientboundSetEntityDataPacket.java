// Stand-in for Minecraft's ClientboundSetEntityDataPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Holds no entity id or data values, unlike Minecraft's.
 */
public class ClientboundSetEntityDataPacket implements Packet<ClientPacketListener> {
    @Override
    public void handle(ClientPacketListener listener) {
        listener.handleSetEntityData(this);
    }
}
