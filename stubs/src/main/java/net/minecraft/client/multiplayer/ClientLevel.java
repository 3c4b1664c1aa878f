// Stand-in for Minecraft's client world: it holds what the packet handlers applied to it.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;

public class ClientLevel {
    public final List<Packet<?>> applied = new ArrayList<>();
}
