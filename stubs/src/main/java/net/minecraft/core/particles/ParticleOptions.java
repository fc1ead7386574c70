// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a particle to send.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
