// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: the text font.
package net.minecraft.client.gui;

public class Font {
    // Stand-in: every glyph 6 pixels wide.
    public int width(String text) {
        return text.length() * 6;
    }
}
