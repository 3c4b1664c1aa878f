// Stand-in for Minecraft's Options screen: closing it returns to the screen it was opened from.
package net.minecraft.client.gui.screens.options;

import net.minecraft.client.gui.screens.Screen;

public class OptionsScreen extends Screen {
    private final Screen lastScreen;

    public OptionsScreen(Screen lastScreen) {
        this.lastScreen = lastScreen;
    }

    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
