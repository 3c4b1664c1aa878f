// Stand-in for Minecraft's pause menu: its custom additions read the player.
package net.minecraft.client.gui.screens;

import java.util.Optional;

public class PauseScreen extends Screen {
    public Optional<?> getCustomAdditions() {
        return Optional.of(minecraft.player);
    }
}
