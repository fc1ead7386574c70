// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a chat text (styles are not kept).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return this;
    }

    @Override
    public String getString() { return text; }

    @Override
    public String toString() { return text; }
}
