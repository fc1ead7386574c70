// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: registry lookups handed to saved data.
package net.minecraft.core;

public interface HolderLookup<T> {
    interface Provider {
    }
}
