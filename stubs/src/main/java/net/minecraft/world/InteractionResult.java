// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: the outcome of a click.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, SUCCESS_NO_ITEM_USED, CONSUME, CONSUME_PARTIAL, PASS, FAIL
}
