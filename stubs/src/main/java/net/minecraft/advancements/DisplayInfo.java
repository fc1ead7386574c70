// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: an advancement's display.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public class DisplayInfo {
    private final Component title;
    private final AdvancementType type;
    private final boolean hidden;

    // Stand-in: the game's also takes icon, description, background and the toast and chat flags.
    public DisplayInfo(Component title, AdvancementType type, boolean hidden) {
        this.title = title;
        this.type = type;
        this.hidden = hidden;
    }

    public Component getTitle() { return title; }

    public AdvancementType getType() { return type; }

    public boolean isHidden() { return hidden; }
}
