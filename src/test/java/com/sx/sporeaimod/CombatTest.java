/*
 * Tests the combat hooks: spores guarding the player at high affection, hits on and deaths of the
 * proto core, and points and prompts from kills. Damage is dealt directly through DamageSource
 * objects, and the results are read from affection, saved data, spawned mobs and the model's
 * prompts, waiting up to 300 ticks for a prompt where one is expected.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;

class CombatTest extends HostTestBase {

    // At the threshold spores spare the player and turn on its attacker; below it, not; and a powerful spore kill.
    @Test
    void guard() throws Exception {
        start("initial_affection = 150.0");
        Mob k = spawn("spore:knight", 5, 5), z = spawn("minecraft:zombie", 9, 9);
        DamageSource ks = level().damageSources().mobAttack(k), zs = level().damageSources().mobAttack(z);
        k.setTarget(player);
        player.hurt(ks, 5);
        // The knight's own hit on the player clears its target.
        assertNull(k.getTarget());
        player.hurt(zs, 1);
        assertEquals(z, k.getTarget());
        // The knight's 5 damage is cancelled and only the zombie's 1 lands.
        assertEquals(19, player.getHealth());
        assertTrue(promptWithin("护主紧急事件", 300));
        spawn("spore:knight", 5, 5).hurt(level().damageSources().playerAttack(player), 99);
        // Killing one of its knights costs 6 affection, from 150 to 144, which drops below the
        // guard threshold.
        assertEquals(144, affection());
        assertTrue(promptWithin("高阶子体：spore:knight", 300));
        k.setTarget(player);
        player.hurt(ks, 5);
        player.hurt(zs, 1);
        // Now below the threshold, the knight keeps the player as its target and both hits land:
        // 19 - 5 - 1 = 13.
        assertEquals(player, k.getTarget());
        assertEquals(13, player.getHealth());
    }

    // Hits on the proto (light, heavy at 6), three lives, join gate, respawn, permanent death forces OBSERVE; the death and its wait survive a restart.
    @Test
    void proto() throws Exception {
        start("enable_player_tracking = false");
        DamageSource s = level().damageSources().playerAttack(player);
        Mob p = mobs("spore:proto").get(0);
        p.hurt(s, 5);
        // A light hit of 5 leaves affection at 27.
        assertEquals(27, affection());
        assertTrue(promptWithin("【最高优先级】玩家正在攻击Proto核心", 300));
        assertFalse(prompted("猛烈"));
        p.hurt(s, 6);
        assertTrue(promptWithin("【最高优先级】玩家正在猛烈攻击", 300));
        for (int i = 1; i < 4; i++) {
            mobs("spore:proto").get(0).hurt(s, 999);
            assertEquals(i, data().getDeathCount());
            assertTrue(promptWithin("已被击败 " + i + " 次", 300));
            if (i == 1) {
                // After the first death the server is restarted, and the damage source is rebuilt
                // because the player and level are new objects.
                host.stop();
                restart();
                s = level().damageSources().playerAttack(player);
            }
            spawn("spore:proto", 5, 5);
            // A proto spawned by hand is removed on joining straight after a death.
            assertTrue(mobs("spore:proto").isEmpty());
            level().setGameTime(i * 20000L);
            tick(200);
            // After each wait a new proto appears for the first two deaths, and none after the
            // third.
            assertEquals(i < 3 ? 1 : 0, mobs("spore:proto").size());
        }
        assertTrue(say("{\"respond\":true,\"response\":\"a\",\"action\":\"ASSAULT\",\"unit\":\"spore:knight\",\"count\":2}"));
        assertTrue(mobs("spore:knight").isEmpty());
    }

    // Nutrients and affection for the player's kills, the hive's pool for a spore's, the player killed by a spore.
    @Test
    void kills() throws Exception {
        start();
        DamageSource s = level().damageSources().playerAttack(player);
        spawn("minecraft:zombie", 5, 5).hurt(s, 99);
        // A zombie kill gives the player 3 points and raises affection to 30.3.
        assertEquals(3, data().getPlayerPoints(player.getUUID()));
        assertEquals(30.3, affection(), 1e-9);
        spawn("minecraft:blaze", 5, 5).hurt(s, 99);
        // A blaze adds 6 more points, for 9, and 2 affection.
        assertEquals(9, data().getPlayerPoints(player.getUUID()));
        assertEquals(32.3, affection(), 1e-9);
        s = level().damageSources().mobAttack(spawn("spore:knight", 5, 5));
        spawn("minecraft:zombie", 5, 5).hurt(s, 99);
        // A kill by a spore knight goes to the hive's pool instead of the player's.
        assertEquals(53, HiveBrain.INSTANCE.infectionPoints());
        player.hurt(s, 99);
        assertTrue(promptWithin("死因是你的真菌子体", 300));
    }
}
