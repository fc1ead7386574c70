// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a dimension's type (only whether it has a roof).
package net.minecraft.world.level.dimension;

public record DimensionType(boolean hasCeiling) {
}
