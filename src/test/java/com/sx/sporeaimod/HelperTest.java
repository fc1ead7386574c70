/*
 * Tests the helper mobs the hive sends on the player's behalf: couriers, following and defending
 * helpers, peaceful helpers, the sacrificer and the enchanter. Small helpers build a tagged mob in
 * place, click a mob through the EntityInteract event, and read the player's points; wishes come
 * from WishTest with its 150-affection start. Most checks compare point totals before and after a
 * single interaction, or check that a mob is still in the level.
 */
package com.sx.sporeaimod;

import static com.sx.sporeaimod.WishTest.AT150;
import static com.sx.sporeaimod.WishTest.tagged;
import static com.sx.sporeaimod.WishTest.wish;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import org.junit.jupiter.api.Test;

class HelperTest extends HostTestBase {

    InteractionResult click(Mob m, InteractionHand hand) {
        // A cancelled event carries the handler's result; an event that was not cancelled returns
        // null, meaning the mod did not step in.
        PlayerInteractEvent.EntityInteract e = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player, hand, m));
        return e.isCanceled() ? e.getCancellationResult() : null;
    }

    InteractionResult click(Mob m, ItemStack held) {
        // Slot 0 is only the main hand while the selected hotbar slot is 0, as it is for a fresh
        // test player.
        player.getInventory().setItem(0, held);
        return click(m, InteractionHand.MAIN_HAND);
    }

    int own() {
        return data().getPlayerPoints(player.getUUID());
    }

    Mob mk(String id, double x, double z, String... tags) {
        // Unlike spawn, this adds tags before the entity joins the level, so join checks that look
        // at tags already see them.
        Mob m = (Mob) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id)).create(level());
        m.moveTo(x, 64, z, 0, 0);
        for (String t : tags) {
            m.addTag(t);
        }
        level().addFreshEntity(m);
        return m;
    }

    boolean in(Entity e) {
        // A discarded or refused entity can no longer be found by UUID, so this doubles as a check
        // on join refusal.
        return level().getEntity(e.getUUID()) != null;
    }

    // A courier leaves after its 400 ticks and a third of its cost goes back to the hive.
    @Test
    void courierTimedDismissal() throws Exception {
        start(AT150);
        assertTrue(wish(this, "\"wish_item\":\"diamond\""));
        Mob c = tagged(this, "spore_courier").get(0);
        tick(390);
        int h = HiveBrain.INSTANCE.infectionPoints();
        // After 390 of its 400 ticks the courier is still present.
        assertTrue(in(c));
        tick(20);
        assertFalse(in(c));
        // Twenty ticks later it has left and the hive has gained 1 point.
        assertEquals(h + 1, HiveBrain.INSTANCE.infectionPoints());
    }

    // Far helpers are brought near, near ones stop, they defend against the player's attacker, and idle ones leave after 1200 ticks.
    @Test
    void followDefendIdle() throws Exception {
        start();
        Mob far = mk("spore:knight", 60, 0, "spore_helper");
        Mob near = mk("spore:knight", 2, 0, "spore_helper");
        near.getNavigation().moveTo(30, 64, 0, 0.4);
        tick(10);
        // The far knight, placed 60 blocks away, is within 6 blocks (36 squared) after 10 ticks.
        assertTrue(far.distanceToSqr(player) < 36);
        // A helper already near the player has its navigation stopped.
        assertTrue(near.getNavigation().isDone());
        Mob z = spawn("minecraft:zombie", 5, 5);
        z.setTarget(player);
        tick(10);
        assertSame(z, far.getTarget());
        z.discard();
        tick(1190);
        // 1190 ticks after its last target is discarded the helper stays, and 20 ticks later it is
        // gone.
        assertTrue(in(far));
        tick(20);
        assertFalse(in(far));
    }

    // A peaceful helper is never hurt or given a target, refuses off-hand use, and a player's hit dismisses it (an enchanter refunds its pending enchant).
    @Test
    void peacefulHelperUntouchable() throws Exception {
        start(AT150);
        assertTrue(wish(this, "\"wish_summon_enchanter\":true,\"wish_enchant_id\":\"sharpness\",\"wish_enchant_level\":3"));
        Mob e = tagged(this, "spore_enchanter").get(0);
        // Damage that is not from the player is refused and does no harm.
        assertFalse(e.hurt(level().damageSources().generic(), 5));
        assertEquals(e.getMaxHealth(), e.getHealth());
        Mob z = spawn("minecraft:zombie", 40, 40);
        e.setTarget(z);
        assertNull(e.getTarget());
        // The off hand is cancelled with FAIL on the helper, while a plain zombie leaves the event
        // alone.
        assertEquals(InteractionResult.FAIL, click(e, InteractionHand.OFF_HAND));
        assertNull(click(z, InteractionHand.OFF_HAND));
        int p = own();
        int h = HiveBrain.INSTANCE.infectionPoints();
        e.hurt(level().damageSources().playerAttack(player), 1);
        assertFalse(in(e));
        assertTrue(shown("附魔结束了？那它就退场了。"));
        // A player's hit removes the enchanter, returns 15 points to the player and adds 6 to the
        // hive.
        assertEquals(p + 15, own());
        assertEquals(h + 6, HiveBrain.INSTANCE.infectionPoints());
    }

    // No lightning within 20 blocks of a helper; in hibernation new spore mobs join only with an exempt tag.
    @Test
    void lightningAndHibernationJoin() throws Exception {
        start();
        mk("spore:knight", 5, 0, "spore_helper");
        LightningBolt b = EntityType.LIGHTNING_BOLT.create(level());
        b.moveTo(20, 64, 0, 0, 0);
        // A bolt 15 blocks from a helper is refused; the same bolt at (80, 80) is accepted.
        assertFalse(level().addFreshEntity(b));
        b.moveTo(80, 64, 80, 0, 0);
        assertTrue(level().addFreshEntity(b));
        HiveBrain.INSTANCE.hibernationUntil = 1000000L;
        // During hibernation an untagged spore mob is refused, while a vanilla zombie still joins.
        assertFalse(in(mk("spore:knight", 3, 3)));
        assertTrue(in(mk("minecraft:zombie", 3, 3)));
        for (String t : List.of("spore_peaceful_helper", "spore_delusioner_fx", "spore_sacrificer")) {
            assertTrue(in(mk("spore:vigil", 3, 3, t)), t);
        }
    }

    // An item, a sneaking stack and blood give points; too weak is refused; offerings shorten hibernation and wake the hive.
    @Test
    void sacrifice() throws Exception {
        start(AT150);
        assertTrue(wish(this, "\"wish_summon_sacrificer\":true"));
        Mob s = tagged(this, "spore_sacrificer").get(0);
        int p = own();
        ItemStack d = new ItemStack(Items.DIAMOND, 5);
        assertEquals(InteractionResult.CONSUME, click(s, d));
        // Without sneaking, one diamond of the five is taken, worth 100 points.
        assertEquals(p + 100, own());
        assertEquals(4, d.getCount());
        player.setShiftKeyDown(true);
        click(s, d);
        // Sneaking takes the remaining 4 for 400 more.
        assertEquals(p + 500, own());
        assertTrue(d.isEmpty());
        player.setShiftKeyDown(false);
        click(s, ItemStack.EMPTY);
        assertEquals(10.0f, player.getHealth());
        // An empty hand takes blood: health ends at 10, with 400 points and Weakness.
        assertEquals(p + 900, own());
        assertTrue(player.hasEffect(MobEffects.WEAKNESS));
        player.setHealth(1);
        click(s, ItemStack.EMPTY);
        // At 1 health the blood offering is refused, and no points change.
        assertEquals(p + 900, own());
        assertTrue(shown("连一滴多余的血都没了"));
        long now = level().getGameTime();
        HiveBrain.INSTANCE.hibernationUntil = now + 3000;
        click(s, new ItemStack(Items.DIAMOND, 2));
        // One of the two diamonds is taken and moves the wake time from now+3000 to now+1000,
        // which is 2000 ticks per diamond; the saved data follows.
        assertEquals(now + 1000, HiveBrain.INSTANCE.hibernationUntil);
        assertEquals(now + 1000, data().getHibernationUntil());
        assertTrue(shown("但还需要更多"));
        click(s, InteractionHand.MAIN_HAND);
        // The second click takes the other diamond and moves it to now-1000, past the current
        // time, so the hive wakes.
        assertEquals(now - 1000, HiveBrain.INSTANCE.hibernationUntil);
        assertTrue(shown("我已经恢复过来了"));
    }

    int lvl(ItemStack s, String id) {
        // Looks up the vanilla enchantment by id in the level's registry and returns its level on
        // the stack, 0 when absent.
        return s.getEnchantments().getLevel(level().registryAccess().registryOrThrow(Registries.ENCHANTMENT)
                .getHolder(ResourceLocation.withDefaultNamespace(id)).get());
    }

    void refund(Mob e, String id, ItemStack held, String why) throws Exception {
        assertTrue(wish(this, "\"wish_enchant_id\":\"" + id + "\""));
        int p = own();
        click(e, held);
        // Each refused request returns 5 points to the player along with the reason.
        assertEquals(p + 5, own());
        assertTrue(shown(why), why);
    }

    // A paid request enchants the held item once; an unknown id, an unfit item or a conflict refunds with its reason; no request or an empty hand is turned away.
    @Test
    void enchanting() throws Exception {
        start(AT150);
        assertTrue(wish(this, "\"wish_summon_enchanter\":true,\"wish_enchant_id\":\"sharpness\",\"wish_enchant_level\":3"));
        Mob e = tagged(this, "spore_enchanter").get(0);
        ItemStack sw = new ItemStack(Items.DIAMOND_SWORD);
        click(e, sw);
        assertEquals(3, lvl(sw, "sharpness"));
        assertTrue(shown("附魔注入完成"));
        assertTrue(wish(this, "\"wish_enchant_id\":\"sharpness\",\"wish_enchant_level\":5"));
        click(e, sw);
        // A new request raises the same sword from 3 to 5.
        assertEquals(5, lvl(sw, "sharpness"));
        click(e, sw);
        // The earlier request was used up, so a third click without a new one is turned away.
        assertTrue(shown("先告诉我你想附魔什么属性"));
        refund(e, "nosuch", sw, "这世上根本没有");
        refund(e, "sharpness", new ItemStack(Items.BOW), "承受不了");
        ItemStack bow = new ItemStack(Items.BOW);
        assertTrue(wish(this, "\"wish_enchant_id\":\"mending\""));
        click(e, bow);
        assertEquals(1, lvl(bow, "mending"));
        // Mending and infinity cannot share the bow, so infinity is refunded and not applied.
        refund(e, "infinity", bow, "力量排斥");
        assertEquals(0, lvl(bow, "infinity"));
        assertTrue(wish(this, "\"wish_enchant_id\":\"smite\""));
        click(e, ItemStack.EMPTY);
        assertTrue(shown("空着手来干嘛"));
    }
}
