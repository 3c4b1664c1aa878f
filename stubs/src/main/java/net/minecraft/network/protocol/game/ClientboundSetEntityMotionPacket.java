// Stand-in for Minecraft's ClientboundSetEntityMotionPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.Packet;

/**
 * Holds no entity id or velocity, unlike Minecraft's.
 */
public class ClientboundSetEntityMotionPacket implements Packet<ClientPacketListener> {
    @Override
    public void handle(ClientPacketListener listener) {
        listener.handleSetEntityMotion(this);
    }
}
