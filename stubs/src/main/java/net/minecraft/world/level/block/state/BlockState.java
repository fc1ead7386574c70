// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a block state.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final VoxelShape collisionShape;
    private final boolean solidRender;

    public BlockState(Block block, boolean collision, boolean solidRender) {
        this.block = block;
        this.collisionShape = new VoxelShape(!collision);
        this.solidRender = solidRender;
    }

    public boolean is(Block block) { return this.block == block; }

    public boolean isAir() { return block == Blocks.AIR; }

    public boolean isSolidRender(Level level, BlockPos pos) { return solidRender; }

    /**
     * Ignores level and pos and gives only an empty or a full-cube shape, unlike Minecraft's
     * per-block shapes.
     */
    public VoxelShape getCollisionShape(Level level, BlockPos pos) { return collisionShape; }
}
