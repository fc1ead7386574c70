/*
 * Tests how earned advancements and heavy block placement reach the hive. Each test starts the
 * test host, posts NeoForge events straight onto the event bus, then has the player speak so that
 * the model's last prompt can be checked for the queued event text.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.Test;

class AdvancementTest extends HostTestBase {

    void earn(String id, String title, AdvancementType t) {
        NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(player, AdvancementHolder.of(id, title, t)));
    }

    // Challenge beats task, each title of a burst reaches the prompt, repeats count once, recipes and display-less ones.
    @Test
    void advancements() throws Exception {
        start();
        earn("story/mine_stone", "石器时代", AdvancementType.TASK);
        // The first task raises affection to 31.5.
        assertEquals(31.5, affection());
        earn("story/smelt_iron", "来硬的", AdvancementType.TASK);
        earn("adventure/kill_all_mobs", "怪物猎人", AdvancementType.CHALLENGE);
        earn("adventure/kill_all_mobs", "怪物猎人", AdvancementType.CHALLENGE);
        // A second task plus one challenge bring it to 41, and the repeated challenge adds
        // nothing.
        assertEquals(41, affection());
        earn("recipes/misc/stick", null, AdvancementType.TASK);
        // Recipe unlocks carry no title, and a stick recipe adds 0.1; the delta absorbs
        // floating-point error in the running sum.
        assertEquals(41.1, affection(), 1e-9);
        earn("recipes/combat/diamond_sword", null, AdvancementType.TASK);
        // The diamond sword recipe adds a full 1.0, where the stick added 0.1.
        assertEquals(42.1, affection(), 1e-9);
        earn("story/hidden", null, AdvancementType.TASK);
        assertEquals(42.1, affection(), 1e-9);
        assertTrue(say("看"));
        String p = model.lastPrompt();
        assertTrue(p.contains("「怪物猎人」（挑战）") && p.contains("「石器时代」") && p.contains("「来硬的」"));
        // Splitting on the marker and subtracting one counts its occurrences: one per titled
        // advancement, so three, with the repeated challenge counted once.
        assertEquals(3, p.split("真实进度事实").length - 1);
    }

    // The 20th block placement queues the building event, the 19th does not.
    @Test
    void building() throws Exception {
        start();
        for (int i = 0; i < 20; i++) {
            // Nineteen placements have been posted at this point, so the prompt must not mention
            // building yet.
            if (i == 19) {
                assertTrue(say("一"));
                assertFalse(model.lastPrompt().contains("大量建筑"));
            }
            NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(level(), player.blockPosition(), Blocks.STONE.defaultBlockState(), player));
        }
        assertTrue(say("二"));
        assertTrue(model.lastPrompt().contains("玩家最近进行了大量建筑"));
    }
}
