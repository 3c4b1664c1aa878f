// Stand-in for Sodium's Video Settings screen (Sodium is not served here).
package net.caffeinemc.mods.sodium.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class VideoSettingsScreen extends Screen {
    @Override
    protected void init() {
    }
}
