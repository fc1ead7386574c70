// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: an advancement's display.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public class DisplayInfo {
    private final Component title;
    private final AdvancementType type;

    // Stand-in: the game's also takes icon, description, background and the toast and chat flags.
    public DisplayInfo(Component title, AdvancementType type) {
        this.title = title;
        this.type = type;
    }

    public Component getTitle() { return title; }

    public AdvancementType getType() { return type; }
}
