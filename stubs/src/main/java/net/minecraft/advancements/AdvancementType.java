// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: advancement frames.
package net.minecraft.advancements;

public enum AdvancementType {
    TASK, CHALLENGE, GOAL
}
