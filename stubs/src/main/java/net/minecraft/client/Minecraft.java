// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: the client, played in the host's process.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    private static Minecraft instance;

    // The real type is LocalPlayer; the in-process client plays the logged-in server player.
    public Player player;
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }
}
