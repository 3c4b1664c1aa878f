// Stand-in for Minecraft's start, the README's example: it plays the game's part for one session. It joins a
// world, disconnects, and then hands a late entity packet of the old session to its listener.
package net.minecraft.client.main;

import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketProcessor;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        Minecraft minecraft = new Minecraft();
        ClientLevel level = new ClientLevel();
        ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(new EmbeddedChannel()), level);
        minecraft.connection = listener;
        minecraft.player = new LocalPlayer();
        minecraft.setLevel(level);

        minecraft.disconnect();
        new PacketProcessor.ListenerAndPacket<>(listener, new ClientboundSetEntityMotionPacket()).handle();
    }
}
