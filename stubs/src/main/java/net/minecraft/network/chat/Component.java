// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a chat text.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
