// Stand-in for Minecraft's game packet listener: each handler works on the listener's level.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.network.protocol.game.ClientboundStartConfigurationPacket;

/**
 * Handlers here only append the packet to level.applied, skipping the client-thread hop and the
 * entity or world update that Minecraft's handlers perform.
 */
public class ClientPacketListener implements PacketListener {
    public final Minecraft minecraft;
    public final Connection connection;
    public ClientLevel level;

    public ClientPacketListener(Minecraft minecraft, Connection connection, ClientLevel level) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.level = level;
    }

    public void handleEntityPositionSync(ClientboundEntityPositionSyncPacket packet) {
        level.applied.add(packet);
    }

    public void handleSetEntityMotion(ClientboundSetEntityMotionPacket packet) {
        level.applied.add(packet);
    }

    public void handleSetEntityData(ClientboundSetEntityDataPacket packet) {
        level.applied.add(packet);
    }

    public void handleSetTime(ClientboundSetTimePacket packet) {
        level.applied.add(packet);
    }

    public void handleConfigurationStart(ClientboundStartConfigurationPacket packet) {
        level.applied.add(packet);
    }
}
