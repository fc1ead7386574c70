// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a sound.
package net.minecraft.sounds;

public class SoundEvent {
}
