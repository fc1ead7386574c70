// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: data fixer kinds.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL
}
