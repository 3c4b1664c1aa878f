package dev.xfactor.clientstateguard.core;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketProcessor;
import net.minecraft.network.protocol.Packet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Tests run under the stand-in loader, so the game classes below carry the mod's mixins. Each test builds
 * its own session and reads the mod's log lines from System.out and System.err.
 */
abstract class GuardTestBase {
    private final PrintStream originalOut = System.out;
    private final PrintStream originalErr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeEach
    void captureLog() {
        ClientStateSafety.clearCachesForTests();
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restoreLog() {
        System.setOut(originalOut);
        System.setErr(originalErr);
    }

    String out() {
        return out.toString();
    }

    String err() {
        return err.toString();
    }

    /**
     * A Minecraft with a level, a player and a current listener on the same level; singleplayer adds an
     * integrated server.
     */
    static final class Session {
        final Minecraft minecraft = new Minecraft();
        final ClientLevel level = new ClientLevel();
        final Channel channel;
        final ClientPacketListener listener;

        Session(boolean singleplayer) {
            this(singleplayer, new EmbeddedChannel());
        }

        Session(boolean singleplayer, Channel channel) {
            this.channel = channel;
            listener = new ClientPacketListener(minecraft, new Connection(channel), level);
            minecraft.connection = listener;
            minecraft.player = new LocalPlayer();
            minecraft.setLevel(level);
            if (singleplayer) {
                minecraft.singleplayerServer = new IntegratedServer();
            }
        }

        /** Minecraft installs another listener, as when it joins a new session. */
        void replaceListener() {
            minecraft.connection = new ClientPacketListener(minecraft, new Connection(new EmbeddedChannel()), new ClientLevel());
        }

        void queue(Packet<ClientPacketListener> packet) {
            new PacketProcessor.ListenerAndPacket<>(listener, packet).handle();
        }
    }
}
