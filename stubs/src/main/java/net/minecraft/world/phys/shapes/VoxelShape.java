// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a block's shape (empty or the full cube).
package net.minecraft.world.phys.shapes;

public class VoxelShape {
    private final boolean empty;

    public VoxelShape(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() { return empty; }
}
