// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: the hands.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
