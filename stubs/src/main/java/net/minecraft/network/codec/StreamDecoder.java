// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: reads a value from a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
