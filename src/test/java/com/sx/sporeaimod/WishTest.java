package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import org.junit.jupiter.api.Test;

class WishTest extends HostTestBase {

    static final String AT150 = "initial_affection = 150.0";
    /**
     * One of each wish, used both where everything is granted and where it must be refused.
     */
    static final String ALL = "\"wish_item\":\"diamond\",\"wish_item_count\":3,\"wish_buff\":\"speed\",\"wish_buff_level\":3,"
            + "\"wish_summon_enchanter\":true,\"wish_summon_sacrificer\":true,\"wish_enchant_id\":\"sharpness\","
            + "\"wish_enchant_level\":3,\"wish_calamity\":\"knight\"";

    /**
     * The response text holds the count of lines shown so far, so each reply differs from earlier
     * ones. True only means a new "[心智" line appeared, not that anything was granted.
     */
    static boolean wish(HostTestBase t, String fields) throws InterruptedException {
        return t.say("{\"respond\":true,\"response\":\"r" + t.player.shown.size() + "\"," + fields + "}");
    }

    /**
     * Helpers are found by scoreboard tag within 256 blocks of the player.
     */
    static List<Mob> tagged(HostTestBase t, String tag) {
        return t.level().getEntitiesOfClass(Mob.class, t.player.getBoundingBox().inflate(256.0), m -> m.getTags().contains(tag));
    }

    int pts() {
        return HiveBrain.INSTANCE.infectionPoints() + data().getPlayerPoints(player.getUUID());
    }

    // Every wish is granted at the threshold and paid together; recall removes peaceful helpers; memory reaches the prompt.
    @Test
    void wishesGranted() throws Exception {
        start(AT150, "calamity_affection_threshold = 150");
        // 1000 extra points so every wish in ALL is affordable.
        data().addPlayerPoints(player.getUUID(), 1000);
        Vec3 o = HiveBrain.INSTANCE.getHiveOrigin(player);
        player.teleportTo(o.x + 3, o.y, o.z);
        int p = pts();
        assertTrue(wish(this, ALL + ",\"memory\":\"他怕黑\""));
        // Six charges, 36 + 60 + 50 + 50 + 15 + 100 = 311, taken together from the combined
        // points.
        assertEquals(36 + 60 + 50 + 50 + 15 + 100, p - pts());
        for (String t : List.of("spore_courier", "spore_buffer", "spore_enchanter", "spore_sacrificer")) {
            assertEquals(1, tagged(this, t).size(), t);
        }
        // The amplifier is one below the level: wish_buff_level 3 gives 2.
        assertEquals(2, player.getEffect(MobEffects.MOVEMENT_SPEED).getAmplifier());
        Mob k = mobs("spore:knight").get(0);
        // The calamity knight counts as a helper and must stand within 10 blocks (squared distance
        // under 100).
        assertTrue(k.getTags().contains("spore_helper") && k.distanceToSqr(player) < 100);
        assertEquals(1, level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(8.0),
                i -> i.getItem().getItem() == Items.DIAMOND && i.getItem().getCount() == 3).size());
        assertTrue(wish(this, "\"recall_helpers\":true"));
        // Recall clears the peaceful helpers only; the knight, not tagged peaceful, stays alive.
        assertTrue(tagged(this, "spore_peaceful_helper").isEmpty());
        assertTrue(k.isAlive());
        String pr = model.lastPrompt();
        // The memory came with the first wish; the prompt checked is the one for the recall line,
        // between its 长期记忆 and 本轮真实事件 sections.
        assertTrue(pr.substring(pr.indexOf("长期记忆"), pr.indexOf("本轮真实事件")).contains("他怕黑"));
    }

    // The calamity's own bolt strikes where its unit arrives.
    @Test
    void calamityStrikes() throws Exception {
        start(AT150, "calamity_affection_threshold = 150");
        int[] bolts = {0};
        // At LOWEST priority this listener runs after the mod's own handlers and, not receiving
        // cancelled events, counts only bolts that really join.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, EntityJoinLevelEvent.class, e -> bolts[0] += e.getEntity() instanceof LightningBolt ? 1 : 0);
        assertTrue(wish(this, "\"wish_calamity\":\"knight\""));
        assertEquals(1, mobs("spore:knight").size());
        assertEquals(1, bolts[0]);
    }

    // A scout lands at target_pos, then calls four wave units and tells the player.
    @Test
    void scoutThenWave() throws Exception {
        start(AT150);
        assertTrue(wish(this, "\"action\":\"SCOUT\",\"target_pos\":{\"x\":40,\"y\":64,\"z\":0}"));
        Mob s = tagged(this, "spore_scout").get(0);
        // The scout is placed at the target's x of 40.
        assertEquals(40.0, s.getX());
        assertTrue(shownWithin("目标区域已确认", 100));
        // By the time the player is told, the scout is gone.
        assertFalse(s.isAlive());
        List<Mob> w = tagged(this, "spore_helper");
        // Four wave units, each a knight, vanguard or leaper.
        assertEquals(4, w.size());
        assertTrue(w.stream().allMatch(m -> BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString().matches("spore:(knight|vanguard|leaper)")));
        // A y of 2e9 must not stall the request, and the new scout still stands at y 64.
        assertTimeout(Duration.ofSeconds(1), () -> wish(this, "\"action\":\"SCOUT\",\"target_pos\":{\"x\":40,\"y\":2e9,\"z\":0}"));
        assertEquals(64.0, tagged(this, "spore_scout").get(0).getY());
    }

    // Below the yandere threshold nothing is granted or paid.
    @Test
    void noWishBelowThreshold() throws Exception {
        // 100 is below the wish threshold that 150 meets in the other tests.
        start("initial_affection = 100.0");
        int p = pts();
        assertTrue(wish(this, ALL));
        assertTrue(tagged(this, "spore_helper").isEmpty());
        assertEquals(p, pts());
    }

    // Hibernation blocks item, buff, enchanter, enchant and calamity; a sacrificer still comes for 1.
    @Test
    void hibernationBlocksWishes() throws Exception {
        start(AT150, "calamity_affection_threshold = 150");
        data().addPlayerPoints(player.getUUID(), 1000);
        // Hibernation set directly on the brain, far past the current game time.
        HiveBrain.INSTANCE.hibernationUntil = 1000000L;
        int p = pts();
        assertTrue(wish(this, ALL));
        // Only the sacrificer's charge of 1 is taken.
        assertEquals(1, p - pts());
        List<Mob> h = tagged(this, "spore_helper");
        assertEquals(1, h.size());
        assertTrue(h.get(0).getTags().contains("spore_sacrificer"));
        assertFalse(player.hasEffect(MobEffects.MOVEMENT_SPEED));
    }
}
