// Stand-in for Minecraft's Screen: a shown screen knows its Minecraft and initialises.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;

public class Screen {
    protected Minecraft minecraft;

    public final void init(Minecraft minecraft) {
        this.minecraft = minecraft;
        init();
    }

    protected void init() {
    }
}
