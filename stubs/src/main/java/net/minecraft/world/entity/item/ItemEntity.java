// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: an item on the ground: falls, then goes to the nearest player within 1.5 blocks.
package net.minecraft.world.entity.item;

import java.util.Comparator;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        item = stack;
    }

    public ItemStack getItem() { return item; }

    public void setPickUpDelay(int ticks) { pickupDelay = ticks; }

    @Override
    public void tick() {
        super.tick();
        // No age is kept, so items never despawn and nearby stacks never merge; the game removes
        // an item after 6000 ticks.
        Vec3 v = getDeltaMovement().add(0.0, -0.04, 0.0);
        double nx = getX() + v.x;
        double ny = getY() + v.y;
        double nz = getZ() + v.z;
        int ground = level().getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(nx), (int) Math.floor(nz));
        if (ny <= ground) {
            ny = ground;
            v = new Vec3(v.x * 0.5, 0.0, v.z * 0.5);
        }
        setPos(nx, ny, nz);
        setDeltaMovement(v.scale(0.98));
        if (pickupDelay > 0) {
            pickupDelay--;
            return;
        }
        ((ServerLevel) level()).players().stream().filter(p -> p.isAlive() && p.distanceToSqr(this) <= 2.25)
                .min(Comparator.comparingDouble(p -> p.distanceToSqr(this))).filter(p -> p.getInventory().add(item)).ifPresent(p -> discard());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only the delay is saved, not the stack; the game's entity also writes its item, age and
        // health.
        tag.putInt("PickupDelay", pickupDelay);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        pickupDelay = tag.getInt("PickupDelay");
    }
}
