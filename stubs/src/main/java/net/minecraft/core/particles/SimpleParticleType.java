// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a particle without options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}
