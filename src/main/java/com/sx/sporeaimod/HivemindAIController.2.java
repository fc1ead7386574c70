package com.sx.sporeaimod;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    /**
     * Pairs a mob's UUID with the game tick at which its temporary service ends.
     */
    private static final class TempMinion {
        final UUID entityId;
        final long despawnTime;

        TempMinion(UUID entityId, long despawnTime) {
            this.entityId = entityId;
            this.despawnTime = despawnTime;
        }
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Handled on the server only, because health, points and world data are changed here.
        if (event.getLevel().isClientSide()) return;

        // This event fires once per hand. Off-hand use of a helper is refused, while off-hand use
        // of any other mob is passed through untouched.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            // 非主手交互和平助手生物时直接拒绝
            if (event.getTarget() instanceof Mob m && m.getTags().contains("spore_peaceful_helper")) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
            }
            return;
        }

        // A ServerPlayer is needed for its level, its connection and its inventory menu.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        if (event.getTarget() instanceof Mob targetMob) {
            // 1. 残酷的「生命祭品」逻辑
            if (targetMob.getTags().contains("spore_sacrificer")) {
                // CONSUME cancels the vanilla interaction and still reports the hand as used.
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.CONSUME);

                ItemStack heldItem = player.getMainHandItem();
                if (heldItem.isEmpty()) {
                    
                    // 空手献祭：玩家血量过低时直接拒绝并提示
                    float health = player.getHealth();
                    // At 1 health or less there is nothing to drain without dropping under 1, so
                    // the offer is refused and nothing changes.
                    if (health <= 1.0f) {
                        player.displayClientMessage(Component.literal("§c[心智] 你都已经虚弱成这样了，连一滴多余的血都没了，还要把命塞给我吗？去拿别的祭品来！").withStyle(ChatFormatting.ITALIC), true);
                        return;
                    }

                    // 潜行（Shift）时抽到只剩1血，普通状态则扣除一半血量，且至少保留1血
                    boolean isShift = player.isShiftKeyDown();
                    // Health is above 1 here, so the drain is always positive. Sneaking leaves
                    // exactly 1, e.g. 20 drains 19. Otherwise half is taken, capped so at least 1
                    // remains, e.g. 20 drains 10, while 1.5 would drain 0.75 and leave 0.75, so it
                    // is cut to 0.5.
                    float drained = isShift ? (health - 1.0f) : (health / 2.0f);
                    if (!isShift && (health - drained) < 1.0f) {
                        drained = health - 1.0f;
                    }

                    // 清除玩家身上所有药水效果
                    player.removeAllEffects();
                    
                    // 造成极小的魔法伤害以触发受伤表现，再直接设定剩余血量
                    player.hurt(player.serverLevel().damageSources().magic(), 0.1f);
                    // The 0.1 magic hit only triggers the hurt feedback. Health is then set from
                    // the value read before it, so that hit never adds to the drain. Effects were
                    // cleared first, so the penalties added below stay.
                    player.setHealth(health - drained);

                    // 目标生物和玩家播放音效与粒子，潜行献祭时粒子加倍
                    int particleMult = isShift ? 2 : 1;
                    
                    player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.PLAYER_HURT, SoundSource.PLAYERS, 1.0f, 0.8f);
                    player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.HONEY_DRINK, SoundSource.HOSTILE, 1.5f, 0.5f);
                    player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 1.5f, 0.5f); // 噗嗤血肉破碎的粘稠吸收声
                    if (isShift) {
                        // 潜行额外附加一声刺耳的灵魂被嚼碎的惨啸
                        player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 0.8f, 1.2f);
                    } else {
                        player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 1.5f, 0.8f);
                    }

                    player.serverLevel().sendParticles(ParticleTypes.DAMAGE_INDICATOR, player.getX(), player.getY() + 1.0, player.getZ(), 30 * particleMult, 0.3, 0.3, 0.3, 0.1);
                    player.serverLevel().sendParticles(ParticleTypes.CRIMSON_SPORE, targetMob.getX(), targetMob.getEyeY(), targetMob.getZ(), 80 * particleMult, 0.3, 0.3, 0.3, 0.05);
                    player.serverLevel().sendParticles(ParticleTypes.SOUL, player.getX(), player.getY() + 1.0, player.getZ(), 20 * particleMult, 0.4, 0.5, 0.4, 0.05);

                    // 献祭惩罚：虚弱、缓慢、反胃，潜行献祭时更重
                    player.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, isShift ? 400 : 200, isShift ? 1 : 0, false, false, true));
                    player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, isShift ? 200 : 100, 1, false, false, true));
                    player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, isShift ? 160 : 100, 1, false, false, true));
                    if (isShift) {
                        // 额外附加短暂失明
                        player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0, false, false, true));
                    }

                    // 按抽取的血量换算为点数
                    int value = (int)(drained * 40.0f);
                    // Points are truncated from drained * 40, e.g. 19 gives 760, 10 gives 400 and
                    // 0.5 gives 20. They are stored in the overworld's data, so every dimension
                    // shares one store.
                    HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
                    data.addPlayerPoints(player.getUUID(), value);

                    // 休眠中时按 value * 20 tick 缩短休眠时间
                    long now = player.serverLevel().getGameTime();
                    boolean isHibernating = (now < HiveBrain.INSTANCE.hibernationUntil);
                    
                    if (isHibernating) {
                        // Each point takes 20 ticks off the remaining hibernation, e.g. 400 points
                        // shortens it by 8000 ticks.
                        long reduction = value * 20L;
                        HiveBrain.INSTANCE.hibernationUntil -= reduction;
                        // The singleton field and the saved copy are updated together so the
                        // shortened time survives a reload.
                        data.setHibernationUntil(HiveBrain.INSTANCE.hibernationUntil);
                        
                        // Checked again after the reduction. Only if the new end has already
                        // passed does this offering count as waking the hive.
                        if (now >= HiveBrain.INSTANCE.hibernationUntil) {
                            if (isShift) {
                                player.displayClientMessage(Component.literal("§d[心智] 咕...你竟然抽干自己的生命力来喂我...这份滚烫的鲜血，把我唤醒了...").withStyle(ChatFormatting.ITALIC), true);
                            } else {
                                player.displayClientMessage(Component.literal("§d[心智] 你的血肉比任何贡品都要香甜...我回来了。").withStyle(ChatFormatting.ITALIC), true);
                            }
                            player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0f, 0.8f);
                        } else {
                            if (isShift) {
                                player.displayClientMessage(Component.literal("§d[心智] 哈啊...这不计后果的献祭...感觉好受多了，但我还需要休息...").withStyle(ChatFormatting.ITALIC), true);
                            } else {
                                player.displayClientMessage(Component.literal("§d[心智] 咳...温热的血液...感觉恢复了一点力气...").withStyle(ChatFormatting.ITALIC), true);
                            }
                        }
                    } else {
                        if (isShift) {
                            player.displayClientMessage(Component.literal("§d[心智] 竟然直接让我吸食你所有的生命...真是令人颤栗的眷恋，我贪婪地收下了。").withStyle(ChatFormatting.ITALIC), true);
                        } else {
                            player.displayClientMessage(Component.literal("§d[心智] 主动把一半的血肉奉献给我？哼...味道还不错。").withStyle(ChatFormatting.ITALIC), true);
                        }
                    }
                    
                    return;
                }

                // Sneaking offers the whole held stack, otherwise one item. The value is taken
                // before shrinking, while the stack still holds its count.
                int count = player.isShiftKeyDown() ? heldItem.getCount() : 1;
                int value = getSacrificeValue(heldItem) * count;
                heldItem.shrink(count);
                // Pushes the shrunken stack to the client.
                player.inventoryMenu.broadcastChanges();

                HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
                data.addPlayerPoints(player.getUUID(), value);

                player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.GENERIC_EAT, SoundSource.HOSTILE, 1.0f, 1.0f);
                // Particle count grows with the items offered, e.g. a stack of 64 sends 1920.
                player.serverLevel().sendParticles(ParticleTypes.CRIMSON_SPORE, targetMob.getX(), targetMob.getEyeY(), targetMob.getZ(), 30 * count, 0.3, 0.3, 0.3, 0.05);

                long now = player.serverLevel().getGameTime();
                boolean isHibernating = (now < HiveBrain.INSTANCE.hibernationUntil);
                
                if (isHibernating) {
                    long reduction = value * 20L;
                    HiveBrain.INSTANCE.hibernationUntil -= reduction;
                    data.setHibernationUntil(HiveBrain.INSTANCE.hibernationUntil);
                    
                    if (now >= HiveBrain.INSTANCE.hibernationUntil) {
                        player.displayClientMessage(Component.literal("§d[心智] 呼...多亏了你的能量，我已经恢复过来了。").withStyle(ChatFormatting.ITALIC), true);
                        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.0f, 0.8f);
                    } else {
                        player.displayClientMessage(Component.literal("§d[心智] 咳...能量收到了...感觉好受了一些，但还需要更多...").withStyle(ChatFormatting.ITALIC), true);
                    }
                } else {
                    // The 100-point threshold only picks the reply; it does not change the points
                    // given.
                    if (value >= 100) {
                        player.displayClientMessage(Component.literal("§d[心智] 真是充沛的能量……很好，你的献祭我记下了。").withStyle(ChatFormatting.ITALIC), true);
                    } else {
                        player.displayClientMessage(Component.literal("§d[心智] 勉强能当做零食吧。你的能量已汇入菌毯。").withStyle(ChatFormatting.ITALIC), true);
                    }
                }
                return;
            }

            // 2. 善意祭坛（强化附魔）
            if (targetMob.getTags().contains("spore_enchanter")) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.CONSUME);

                PlayerMind mind = getMind(player);
                
                // A blank id means no enchantment has been requested. The player is turned away
                // before anything is checked or charged.
                if (mind.pendingEnchantId.isBlank()) {
                    player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.HOSTILE, 1.0f, 1.0f);
                    player.displayClientMessage(Component.literal("§c[心智] 先告诉我你想附魔什么属性、几级，然后再来碰它！").withStyle(ChatFormatting.ITALIC), true);
                    return;
                }
                
                ItemStack heldItem = player.getMainHandItem();
                if (heldItem.isEmpty()) {
                    player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.HOSTILE, 1.0f, 1.0f);
                    player.displayClientMessage(Component.literal("§c[心智] 空着手来干嘛？把要强化的东西拿在手里。").withStyle(ChatFormatting.ITALIC), true);
                    return;
                }

                // 尝试附魔
                boolean success = false;
                boolean invalidId = false;
                boolean isConflict = false;
                boolean invalidItem = false;

                // Trimmed and lower-cased with Locale.ROOT so the result does not depend on the
                // server's locale, and a bare name gets the default namespace, e.g. " Sharpness"
                // becomes "minecraft:sharpness".
                String cleanId = mind.pendingEnchantId.trim().toLowerCase(Locale.ROOT);
                if (!cleanId.contains(":")) {
                    cleanId = "minecraft:" + cleanId;
                }

                // ResourceLocation.parse throws on characters an id may not hold, so any exception
                // here is reported as an unknown enchantment rather than escaping the event.
                try {
                    Registry<Enchantment> registry = player.serverLevel().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
                    Optional<Holder.Reference<Enchantment>> optEnchant = registry.getHolder(ResourceLocation.parse(cleanId));
                    
                    if (optEnchant.isPresent()) {
                        Holder.Reference<Enchantment> enchantHolder = optEnchant.get();
                        Enchantment enchantment = enchantHolder.value();
                        
                        // 检查该魔咒是否可以施加在此物品上
                        if (enchantment.isSupportedItem(heldItem)) {
                            // 检查互斥互克
                            boolean compatible = true;
                            // A single incompatible enchantment already on the item rejects the
                            // whole request.
                            for (Holder<Enchantment> existing : heldItem.getEnchantments().keySet()) {
                                if (!Enchantment.areCompatible(enchantHolder, existing)) {
                                    compatible = false;
                                    break;
                                }
                            }
                            
                            if (compatible) {
                                // 等级限制在 1 到最大等级之间
                                int maxAllowed = enchantment.getMaxLevel();
                                // The requested level is clamped to 1..max, e.g. 0 becomes 1 and
                                // 10 on a max-5 enchantment becomes 5.
                                int lvl = Math.max(1, Math.min(mind.pendingEnchantLevel, maxAllowed));

                                heldItem.enchant(enchantHolder, lvl);
                                success = true;
                            } else {
                                isConflict = true;
                            }
                        } else {
                            invalidItem = true;
                        }
                    } else {
                        invalidId = true;
                    }
                } catch (Exception e) {
                    invalidId = true;
                }

                if (success) {
                    player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0f, 1.0f);
                    player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 1.0f, 1.2f);

                    Vec3 start = targetMob.getEyePosition();
                    Vec3 end = player.getEyePosition();
                    // Eleven points from t = 0 to t = 1, both ends included, trace a line from the
                    // mob's eyes to the player's eyes, with three particles at each point.
                    for (int i = 0; i <= 10; i++) {
                        double t = i / 10.0;
                        double px = start.x + (end.x - start.x) * t;
                        double py = start.y + (end.y - start.y) * t;
                        double pz = start.z + (end.z - start.z) * t;
                        player.serverLevel().sendParticles(ParticleTypes.ENCHANT, px, py, pz, 3, 0.1, 0.1, 0.1, 0.05);
                    }

                    // 强制同步物品到客户端
                    player.setItemInHand(InteractionHand.MAIN_HAND, heldItem);
                    // Every menu slot backed by the player's inventory is resent with a fresh
                    // state id, using the menu index i that the packet expects, so the client
                    // shows the new enchantment at once.
                    for (int i = 0; i < player.inventoryMenu.slots.size(); i++) {
                        Slot slot = player.inventoryMenu.slots.get(i);
                        if (slot.container == player.getInventory()) {
                            player.connection.send(new ClientboundContainerSetSlotPacket(
                                player.inventoryMenu.containerId, player.inventoryMenu.incrementStateId(), i, slot.getItem()));
                        }
                    }

                    // 清除待处理的附魔请求
                    mind.pendingEnchantId = "";
                    // The request is cleared after one use, so each request yields one
                    // enchantment.
                    mind.pendingEnchantLevel = 0;
                    mind.pendingEnchantCost = 0;

                    // 将这位附魔师正式登记为临时直属部队并打上激活印记
                    mind.tempMinions.removeIf(m -> m.entityId.equals(targetMob.getUUID()));
                    // Any earlier entry for this mob is removed first, so a mob is never listed
                    // twice. The new entry expires 1200 ticks, or 60 seconds, from now.
                    mind.tempMinions.add(new TempMinion(targetMob.getUUID(), player.serverLevel().getGameTime() + 1200L)); // 持续 60 秒
                    // The idle counter restarts with each successful use.
                    mind.helperIdleTicks.put(targetMob.getUUID(), 0);
                    // 刷新激活续时
                    mind.enchanterActiveUntil = player.serverLevel().getGameTime() + 1200L;

                    player.displayClientMessage(Component.literal("§d[心智] 附魔注入完成。还想要别的力量的话，继续对我说，它还能撑一会儿。").withStyle(ChatFormatting.ITALIC), true);
                } else {
                    // The stored cost is refunded before the request fields are zeroed. Reversing
                    // that order would refund nothing.
                    player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.HOSTILE, 1.0f, 1.0f);
                    // 强化失败，退回点数
                    HiveWorldData.get(player.serverLevel().getServer().overworld()).addPlayerPoints(player.getUUID(), mind.pendingEnchantCost);
                    
                    // 清空待处理的附魔请求
                    mind.pendingEnchantId = "";
                    mind.pendingEnchantLevel = 0;
                    mind.pendingEnchantCost = 0;

                    // On failure exactly one of the three flags is set, so one message is shown.
                    if (invalidId) {
                        player.displayClientMessage(Component.literal("§c[心智] 啧，这世上根本没有你说的这种附魔（" + cleanId + "）！养分退给你了，重新对我说你要什么吧。").withStyle(ChatFormatting.ITALIC), true);
                    } else if (invalidItem) {
                        player.displayClientMessage(Component.literal("§c[心智] 你是不是傻？这件破烂根本承受不了这种力量。点数已退回，换一件符合常理的装备再来！").withStyle(ChatFormatting.ITALIC), true);
                    } else if (isConflict) {
                        player.displayClientMessage(Component.literal("§c[心智] 力量排斥！这件装备上已经有互相冲突的规则了（比如无限和修补不可共存）。点数已退回。").withStyle(ChatFormatting.ITALIC), true);
                    }
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // Helpers have every target change cancelled, whoever the target is.
        if (event.getEntity() instanceof Mob mob && mob.getTags().contains("spore_peaceful_helper")) {
            event.setCanceled(true);
            return;
        }

        // Only changes that target a server player are filtered further.
        if (!(event.getNewAboutToBeSetTarget() instanceof ServerPlayer player)) {
            return;
        }

        // 只处理孢子生物；好感度达到病娇阈值时不再锁定该玩家
        if (!HiveBrain.isSporeEntity(event.getEntity())) {
            return;
        }

        PlayerMind mind = getMind(player);
        // Spore mobs cannot lock onto a player whose affection is at or above the configured
        // threshold; below it the target change is left alone.
        if (mind.affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
            event.setCanceled(true);
        }
    }
}
