// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: an advancement (its display only).
package net.minecraft.advancements;

import java.util.Optional;

public record Advancement(Optional<DisplayInfo> display) {
}
