// Stand-in for Minecraft's client (Minecraft is not served here): the session state the mod reads,
// and the plain screen, level and disconnect behaviour the mod's mixins hook.
package net.minecraft.client;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;

public class Minecraft {
    private static Minecraft instance;

    public final Gui gui = new Gui(this);
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public ClientPacketListener connection;
    public IntegratedServer singleplayerServer;

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(this);
        }
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    public void disconnect() {
        if (connection != null) {
            connection.connection.channel.close();
            connection.level = null;
        }
        level = null;
        player = null;
        connection = null;
        singleplayerServer = null;
    }
}
