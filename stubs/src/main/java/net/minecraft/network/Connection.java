// Stand-in for Minecraft's network connection over a real Netty channel.
package net.minecraft.network;

import io.netty.channel.Channel;

public class Connection {
    public final Channel channel;

    public Connection(Channel channel) {
        this.channel = channel;
    }

    public boolean isConnected() {
        return channel != null && channel.isOpen();
    }

    public boolean isConnecting() {
        return channel == null;
    }
}
