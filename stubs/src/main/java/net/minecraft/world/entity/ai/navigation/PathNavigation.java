// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a mob's walking: straight toward the goal at its speed, on the ground.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    private Entity targetEntity;
    private Vec3 targetPos;
    private double speedModifier;

    // Stand-in for PathNavigation(Mob, Level).
    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    /**
     * Always true here, because no path is computed; the game returns false when it finds no path.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        stop();
        targetPos = new Vec3(x, y, z);
        speedModifier = speed;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        stop();
        targetEntity = entity;
        speedModifier = speed;
        return true;
    }

    public void stop() {
        targetEntity = null;
        targetPos = null;
    }

    public boolean isDone() { return targetEntity == null && targetPos == null; }

    // One step a tick; stops 1.5 blocks short of an entity.
    public void tick() {
        if (targetEntity != null && targetEntity.isRemoved()) {
            stop();
        }
        if (isDone()) {
            return;
        }
        Vec3 goal = targetEntity != null ? targetEntity.position() : targetPos;
        double reach = targetEntity != null ? 1.5 : 0.0;
        double dx = goal.x - mob.getX();
        double dz = goal.z - mob.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // The mob goes in a straight line and is set on the ground height, even through walls; the
        // game follows a computed path through its move control.
        double step = Math.min(speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED), dist - reach);
        if (step > 0.0) {
            double nx = mob.getX() + dx / dist * step;
            double nz = mob.getZ() + dz / dist * step;
            int y = mob.level().getHeight(Heightmap.Types.MOTION_BLOCKING, (int) Math.floor(nx), (int) Math.floor(nz));
            mob.moveTo(nx, y, nz, (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F, mob.getXRot());
        }
        if (dist - Math.max(step, 0.0) <= reach + 1.0E-6) {
            stop();
        }
    }
}
