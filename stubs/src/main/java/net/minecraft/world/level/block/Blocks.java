// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: the blocks in use.
package net.minecraft.world.level.block;

/**
 * Nine blocks only, unlike Minecraft, which registers hundreds.
 */
public class Blocks {
    public static final Block AIR = new Block(false, false);
    public static final Block STONE = new Block(true, true);
    public static final Block DIRT = new Block(true, true);
    public static final Block GRASS_BLOCK = new Block(true, true);
    public static final Block MYCELIUM = new Block(true, true);
    public static final Block CHEST = new Block(true, false);
    public static final Block TRAPPED_CHEST = new Block(true, false);
    public static final Block SPAWNER = new Block(true, false);
    public static final Block OAK_SIGN = new Block(false, false);
}
