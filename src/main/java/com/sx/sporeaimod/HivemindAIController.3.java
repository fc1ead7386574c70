package com.sx.sporeaimod;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Subscribes to game events and reacts to damage taken by peaceful helpers, players and the Proto
 * core.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        net.minecraft.world.entity.Entity entity = event.getEntity();
        if (entity == null) return;

        // 和平助手不受任何伤害；被玩家攻击时直接遣散
        if (entity instanceof Mob helperMob && helperMob.getTags().contains("spore_peaceful_helper")) {
            if (event.getSource().getEntity() instanceof ServerPlayer player) {
                event.setCanceled(true);
                PlayerMind mind = getMind(player);
                dismissHelper(player, helperMob, mind);
                boolean courier = helperMob.getTags().contains("spore_courier");
                boolean buffer = helperMob.getTags().contains("spore_buffer");
                boolean sacrificer = helperMob.getTags().contains("spore_sacrificer");
                boolean enchanter = helperMob.getTags().contains("spore_enchanter");
                // Tags are checked in a fixed order, so a mob with several role tags gets the
                // first matching message.
                if (courier) {
                    // The true flag shows the line on the action bar instead of in chat.
                    player.displayClientMessage(Component.literal("§d[心智] 东西送到了就行，它确实可以滚了。")
                            .withStyle(ChatFormatting.ITALIC), true);
                } else if (buffer) {
                    player.displayClientMessage(Component.literal("§d[心智] 增益已经给你了，不需要它碍眼了。")
                            .withStyle(ChatFormatting.ITALIC), true);
                } else if (sacrificer) {
                    player.displayClientMessage(Component.literal("§d[心智] 贡品我已经收到了，这家伙没有利用价值了。")
                            .withStyle(ChatFormatting.ITALIC), true);
                } else if (enchanter) {
                    player.displayClientMessage(Component.literal("§d[心智] 附魔结束了？那它就退场了。")
                            .withStyle(ChatFormatting.ITALIC), true);
                } else {
                    player.displayClientMessage(Component.literal("§d[心智] 嫌它碍事了吗？那我就把它收回去了。")
                            .withStyle(ChatFormatting.ITALIC), true);
                }
            } else {
                event.setCanceled(true);
            }
            // Helpers stop here and never reach the player or Proto checks.
            return;
        }

        // 玩家受击：好感达到病娇阈值时，孢子不伤玩家，外部攻击者则触发护主
        if (entity instanceof ServerPlayer victim) {
            net.minecraft.world.entity.Entity attacker = event.getSource().getEntity();
            PlayerMind mind = getMind(victim);

            // Below the affection threshold, neither spore attacks nor outside attackers get
            // special handling.
            if (HiveBrain.isSporeEntity(attacker)) {

                if (mind.affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
                    event.setCanceled(true);
                    // Only the cancelled case returns; other player hits fall through, and the
                    // Proto type check below then exits.
                    return;
                }
            } else if (attacker instanceof LivingEntity livingAttacker) {

                if (mind.affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
                    long now = victim.serverLevel().getGameTime();
                    addPendingEvent(victim, new HiveEvent(
                            HiveEvent.Type.OTHER, now,
                            "【护主紧急事件】玩家遭到外部敌对生物攻击！你极度愤怒，呼唤周围的子体撕碎袭击者。",
                            10, true));
                    forceSporesToDefend(victim, livingAttacker);
                    scheduleImmediate(victim, mind);
                }
            }
        }

        // Proto核心被玩家攻击
        ResourceLocation rl = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        if (rl == null) return;

        if (!"spore:proto".equals(rl.toString())) return;


        if (event.getSource().getEntity() instanceof ServerPlayer player) {
            PlayerMind mind = getMind(player);
            long now = player.serverLevel().getGameTime();
            double amount = event.getAmount();


            if (HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onProtoAttacked();
                syncAffection(player, mind);
            }
            // Tracking is refreshed even when affection is disabled.
            mind.tracking.updateAffection(mind.affection);


            mind.protoUnderAttack = true;
            // At 20 ticks per second, 160 ticks keeps the attack flag set for eight seconds after
            // the latest hit.
            mind.protoAttackUntil = now + 160L;

            // 6.0 damage counts as heavy and gets priority 10; 5.9 stays light with priority 9.
            HiveEvent.Type type = amount >= 6.0
                    ? HiveEvent.Type.PROTO_HEAVILY_DAMAGED
                    : HiveEvent.Type.PROTO_DAMAGED;

            String event_desc = amount >= 6.0
                    ? "【最高优先级】玩家正在猛烈攻击Proto核心，原初心智受到严重伤害。"
                    : "【最高优先级】玩家正在攻击Proto核心。";

            addPendingEvent(player, new HiveEvent(type, now, event_desc, amount >= 6.0 ? 10 : 9, true));
            scheduleImmediate(player, mind);
        }
    }
}
