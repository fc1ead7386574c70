// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: writes a value to a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
