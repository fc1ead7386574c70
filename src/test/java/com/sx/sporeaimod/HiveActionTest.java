/*
 * Tests the hive's side: actions chosen by the model reply, nutrient income and spending, and
 * periodic effects. Actions go in as JSON replies through say, and their effect is read from
 * spawned mobs, their targets, mycelium near the origin and the hive's points. Game time is set by
 * hand so that cooldowns and income intervals can be reached.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class HiveActionTest extends HostTestBase {

    int k;

    // The model's actions: no reinforcement for the proto alone, assault and its cost, pacing, retreat, fortify, unpaid, infect, the nether's allow-list.
    @Test
    void actions() throws Exception {
        start();
        HiveBrain h = HiveBrain.INSTANCE;
        act("REINFORCE", "spitter", 1);
        assertTrue(mobs("spore:spitter").isEmpty());
        act("ASSAULT", "knight", 2);
        List<Mob> ks = mobs("spore:knight");
        // Two knights are spawned; the hive has 10 points left afterwards, and each knight targets
        // the player.
        assertEquals(2, ks.size());
        assertEquals(10, h.infectionPoints());
        for (Mob m : ks) assertEquals(player, m.getTarget());
        act("INFECT", "", 6);
        assertEquals(0, mycelium());
        act("RETREAT", "", 0);
        for (Mob m : ks) assertNull(m.getTarget());
        act("FORTIFY", "vigil", 1);
        Vec3 o = h.getHiveOrigin(player);
        Mob v = mobs("spore:vigil").get(0);
        // The fortifying vigil stands exactly 4 blocks from the hive origin on the horizontal
        // plane.
        assertEquals(4, Math.hypot(v.getX() - o.x, v.getZ() - o.z), 1e-6);
        level().setGameTime(3000);
        act("ASSAULT", "knight", 2);
        assertEquals(2, mobs("spore:knight").size());
        act("INFECT", "", 6);
        assertTrue(mycelium() > 0);
        h.addInfectionPoints(100);
        ServerLevel n = host.server().getLevel(Level.NETHER);
        n.setGameTime(9000);
        level().setGameTime(9000);
        player.teleportTo(n, 0, 64, 0, 0, 0);
        act("ASSAULT", "knight", 2);
        // With 100 more points the hive still spawns no knights within 64 blocks of the player in
        // the nether.
        assertTrue(n.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(64), m -> true).isEmpty());
        act("TAUNT", "", 0);
        assertTrue(shown("§5[心智]"));
    }

    void act(String a, String u, int n) throws Exception {
        // The counter k makes each response text distinct; the unit name gets the "spore:" prefix
        // added here.
        assertTrue(say("{\"respond\":true,\"response\":\"" + k++ + a + "\",\"action\":\"" + a + "\",\"unit\":\"spore:" + u + "\",\"count\":" + n + "}"));
    }

    int mycelium() {
        int c = 0;
        // Counts mycelium at y 63 over the 13 by 13 square from -6 to 6 around the world origin.
        for (int x = -6; x < 7; x++) for (int z = -6; z < 7; z++) if (level().getBlockState(new BlockPos(x, 63, z)).is(Blocks.MYCELIUM)) c++;
        return c;
    }

    // Hive income; combined deduction: the hive alone below 150, then the player's points; overdraft floor; no buff below the threshold.
    @Test
    void nutrients() throws Exception {
        start("enable_ai = false");
        HiveBrain h = HiveBrain.INSTANCE;
        level().setGameTime(1199);
        tick(1);
        // Moving from tick 1199 to 1200 pays the hive its income of 60.
        assertEquals(60, h.infectionPoints());
        assertFalse(player.removeAllEffects());
        data().setPlayerPoints(player.getUUID(), 100);
        // At affection 149 only the hive pays, and its 60 cannot cover 61.
        assertFalse(h.tryDeductCombinedPoints(player, 61, false, 149));
        assertTrue(h.tryDeductCombinedPoints(player, 100, false, 150));
        assertEquals(0, h.infectionPoints());
        // At 150 the cost of 100 takes all 60 from the hive, then 40 from the player, whose 100
        // drop to 60.
        assertEquals(60, data().getPlayerPoints(player.getUUID()));
        // With the hive empty and the player at 60, 61 is refused.
        assertFalse(h.tryDeductCombinedPoints(player, 61, false, 150));
        assertTrue(h.tryDeductCombinedPoints(player, 500, true, 149));
        assertFalse(h.tryDeductCombinedPoints(player, 1, true, 149));
        assertEquals(-500, h.infectionPoints());
        // The overdraft of 500 takes only from the hive, down to -500; one more point is refused,
        // so -500 is the floor, and the player keeps 60.
        assertEquals(60, data().getPlayerPoints(player.getUUID()));
    }

    // A buff at the threshold, the hunting radar event, running costs a little affection.
    @Test
    void periodic() throws Exception {
        start("initial_affection = 150.0", "hunting_cycle_seconds = 1", "tracking_sample_seconds = 1");
        tick(200);
        assertTrue(player.removeAllEffects());
        for (int i = 0; i < 3; i++) {
            // Moving 8 blocks every 20 ticks is 8 blocks per second, above 4.8, so
            // PlayerTrackingState samples the player as running.
            player.teleportTo(player.getX() + 8, 64, 0);
            tick(20);
        }
        assertTrue(affection() < 150 && affection() > 149);
        assertTrue(promptWithin("周期雷达追踪", 300));
    }
}
