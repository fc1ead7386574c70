// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: config kinds.
package net.neoforged.fml.config;

public final class ModConfig {
    public enum Type { COMMON, CLIENT, SERVER, STARTUP }
}
