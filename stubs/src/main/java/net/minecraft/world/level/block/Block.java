// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a block kind.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState;

    // Stand-in: whether it has a collision shape and renders as a solid cube.
    public Block(boolean collision, boolean solidRender) {
        defaultState = new BlockState(this, collision, solidRender);
    }

    public BlockState defaultBlockState() { return defaultState; }
}
