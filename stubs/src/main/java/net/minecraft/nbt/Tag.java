// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: an NBT value.
package net.minecraft.nbt;

import java.io.Serializable;

public interface Tag extends Serializable {
}
