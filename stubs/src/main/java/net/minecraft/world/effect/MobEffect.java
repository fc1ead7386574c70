// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a status effect.
package net.minecraft.world.effect;

public class MobEffect {
}
