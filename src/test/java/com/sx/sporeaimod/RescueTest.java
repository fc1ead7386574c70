package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.*;

import com.sx.sporeaimod.HiveConfig.TeleportDestination;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RescueTest extends HostTestBase {

    // Totem rescue at the threshold and its cost, none within the cooldown, despair when unpaid.
    @Test
    void totem() throws Exception {
        start("initial_affection = 120.0");
        DamageSource g = level().damageSources().generic();
        // A 99-point generic hit is lethal for a freshly logged-in player, so ending at exactly 1
        // health shows the rescue stepped in.
        player.hurt(g, 99);
        assertEquals(1, player.getHealth());
        assertTrue(shown("[标题] ") && shown("[副标题] "));
        assertEquals(1, host.totemActivations());
        assertEquals(-100, HiveBrain.INSTANCE.infectionPoints());
        // Same game time as the first rescue, so no second save: the player dies and the points
        // stay at -100.
        player.hurt(g, 99);
        assertTrue(shown("Steve死了"));
        assertEquals(-100, HiveBrain.INSTANCE.infectionPoints());
        player.shown.clear();
        // Game time 4000 puts the next hit after the cooldown, and -500 more takes the pool from
        // -100 to -600, which the test expects to be unpayable, so the hit kills and the despair
        // event must reach the prompt.
        level().setGameTime(4000);
        HiveBrain.INSTANCE.addInfectionPoints(-500);
        player.hurt(g, 99);
        assertTrue(shown("Steve死了"));
        assertTrue(promptWithin("绝望事件", 300));
    }

    // Teleport rescue to each destination, with a buffer helper and hibernation.
    @Test
    void teleport() throws Exception {
        start("initial_affection = 120.0", "lethal_rescue_mode = \"TELEPORT\"", "lethal_rescue_teleport_radius = 20", "cost_lethal_rescue = 1");
        Vec3 o = HiveBrain.INSTANCE.getHiveOrigin(player);
        // With no respawn position set, PLAYER_SPAWN lands on a block centre at x 0.5, z 0.5.
        Vec3 p = rescue(TeleportDestination.PLAYER_SPAWN, 1);
        assertTrue(p.x == 0.5 && p.z == 0.5);
        player.setRespawnPosition(Level.OVERWORLD, new BlockPos(40, 64, -9), 0, true, false);
        p = rescue(TeleportDestination.PLAYER_SPAWN, 2);
        // Respawn block (40, -9) gives the centre (40.5, -8.5).
        assertTrue(p.x == 40.5 && p.z == -8.5);
        p = rescue(TeleportDestination.HIVE_NEARBY, 3);
        // HIVE_NEARBY lands exactly the configured radius of 20 from the hive origin horizontally.
        assertEquals(20, Math.hypot(p.x - o.x, p.z - o.z), 1e-6);
        p = rescue(TeleportDestination.HIVE_CORE, 4);
        assertTrue(Math.abs(p.x - o.x) <= 1 && Math.abs(p.z - o.z) <= 1);
        // With the respawn point in the Nether, the player and the helper both arrive there at y
        // 65, one above the respawn block.
        player.setRespawnPosition(Level.NETHER, new BlockPos(40, 64, -9), 0, true, false);
        HiveConfig.LETHAL_RESCUE_TELEPORT_DESTINATION.set(TeleportDestination.PLAYER_SPAWN);
        // 100000 is past the 92000 hibernation end left by the rescue at 80000.
        level().setGameTime(100000);
        player.hurt(level().damageSources().generic(), 99);
        assertEquals(65, player.getY());
        assertEquals(65, host.server().getLevel(Level.NETHER).getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(99), m -> true).get(0).getY());
    }

    /**
     * Game time n*20000 keeps each call 20000 ticks after the last, beyond the 12000-tick
     * hibernation each rescue sets. The start at (100, 64, 100) is away from every destination,
     * and n is also the braurei count because earlier helpers remain.
     */
    Vec3 rescue(TeleportDestination d, int n) {
        HiveConfig.LETHAL_RESCUE_TELEPORT_DESTINATION.set(d);
        long t = n * 20000L;
        level().setGameTime(t);
        player.teleportTo(100, 64, 100);
        player.hurt(level().damageSources().generic(), 99);
        assertEquals(t + 12000, HiveBrain.INSTANCE.hibernationUntil);
        assertEquals(t + 12000, data().getHibernationUntil());
        assertEquals(n, mobs("spore:braurei").size());
        assertFalse(shown("死了"));
        return player.position();
    }
}
