// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a kind of particle.
package net.minecraft.core.particles;

public class ParticleType<T extends ParticleOptions> {
}
