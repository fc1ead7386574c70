// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: an attribute kind.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
