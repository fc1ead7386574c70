// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: frame timing handed to GUI layers.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
    };
}
