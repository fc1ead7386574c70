package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * AI主控制器
 * 负责构建提示词、调用DeepSeek、解析AI响应、执行战术动作
 */
@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    /**
     * A scout in flight: its entity, level, target position, and the game tick at which it
     * triggers.
     */
    private static final class ActiveScout {
        final UUID scoutUuid;
        final ServerLevel level;
        final Vec3 targetPos;
        final long triggerTick;

        ActiveScout(UUID scoutUuid, ServerLevel level, Vec3 targetPos, long triggerTick) {
            this.scoutUuid = scoutUuid;
            this.level = level;
            this.targetPos = targetPos;
            this.triggerTick = triggerTick;
        }
    }

    /**
     * A summoned entity and the game tick at which it is due to despawn.
     */
    private static final class TempMinion {
        final UUID entityId;
        final long despawnTime;

        TempMinion(UUID entityId, long despawnTime) {
            this.entityId = entityId;
            this.despawnTime = despawnTime;
        }
    }

    /**
     * 发起向DeepSeek的思考请求
     */
    private static void think(ServerPlayer player, PlayerMind mind) {
        // Only one request per player may be in flight. Every exit path below must clear this
        // flag, or this player's mind would never think again.
        if (mind.aiRequestInFlight) {
            return;
        }

        mind.aiRequestInFlight = true;
        final HiveBrain.BrainState brain;
        try {
            brain = HiveBrain.INSTANCE.state(player);
        } catch (Exception e) {
            // Clear the flag when the brain lookup fails, since no async callback will run to
            // clear it.
            mind.aiRequestInFlight = false;
            return;
        }

        final String prompt = buildPrompt(player, mind, brain);

        // The model call runs off the server thread, and the decision is applied back on it
        // through server.execute, so world and PlayerMind changes happen only on the server
        // thread.
        CompletableFuture.supplyAsync(() -> DeepSeekClient.ask(prompt))
                .thenAccept(response -> player.server.execute(() -> {
                    try {
                        executeDecision(player, mind, brain, response);
                    } finally {
                        // The finally block resets the flag even if executeDecision throws, so the
                        // next think can start.
                        mind.aiRequestInFlight = false;
                    }
                }))
                .exceptionally(throwable -> {
                    // This is reached when the async call fails. The reset is posted to the server
                    // thread so the flag is only written from there.
                    player.server.execute(() -> mind.aiRequestInFlight = false);
                    System.err.println("[Spore AI] AI请求失败：" + throwable.getMessage());
                    return null;
                });
    }

    /**
     * 解析AI返回的JSON数据并执行相关的决策动作
     */
    private static void executeDecision(ServerPlayer player, PlayerMind mind, HiveBrain.BrainState brain, String rawResponse) {
        if (rawResponse == null || rawResponse.trim().isEmpty() || rawResponse.contains("API KEY没有设置")) {
            return;
        }

        // An identical payload within 60 game ticks (3 s at 20 TPS) is treated as a duplicate and
        // dropped.
        if (rawResponse.equals(mind.lastRawResponse) && player.serverLevel().getGameTime() - mind.lastResponseTime < 60) {
            return;
        }
        mind.lastRawResponse = rawResponse;
        mind.lastResponseTime = player.serverLevel().getGameTime();

        try {
            JsonObject json = JsonParser.parseString(rawResponse).getAsJsonObject();
            // This unwraps a chat-completion envelope: choices[0].message.content. Text around the
            // JSON is cut to the span from the first '{' to the last '}'. For example, "ok
            // {"action":"SCOUT"} done" becomes {"action":"SCOUT"}. If there are no braces, the
            // whole content is parsed, and a failure lands in the catch.
            if (json.has("choices")) {
                String content = json.getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message").get("content").getAsString();
                int start = content.indexOf('{');
                int end = content.lastIndexOf('}');
                if (start != -1 && end != -1 && start <= end) {
                    content = content.substring(start, end + 1);
                }
                json = JsonParser.parseString(content).getAsJsonObject();
            }

            // When respond is false, the reply text is empty and no chat is sent.
            boolean respond = getBoolean(json, "respond", false);
            String response = respond ? getString(json, "response", "") : "";
            mind.lastMood = getString(json, "mood", "CALM");
            String action = getString(json, "action", "OBSERVE").toUpperCase(Locale.ROOT);
            String role = getString(json, "role", "scout");
            String unit = getString(json, "unit", "");
            int count = getInt(json, "count", 0);
            int distance = getInt(json, "distance", 0);
            String memory = getString(json, "memory", "");
            
            String wishItem = getString(json, "wish_item", "");
            int wishItemCount = getInt(json, "wish_item_count", 1);
            String wishBuff = getString(json, "wish_buff", "");
            int wishBuffLevel = getInt(json, "wish_buff_level", 0);
            boolean wishSummonEnchanter = getBoolean(json, "wish_summon_enchanter", false);
            boolean wishSummonSacrificer = getBoolean(json, "wish_summon_sacrificer", false);
            String wishEnchantId = getString(json, "wish_enchant_id", "");
            int wishEnchantLevel = getInt(json, "wish_enchant_level", 0);
            String wishCalamity = getString(json, "wish_calamity", "");
            boolean recallHelpers = getBoolean(json, "recall_helpers", false);

            Vec3 targetPos = null;
            if (json.has("target_pos") && json.get("target_pos").isJsonObject()) {
                JsonObject posObj = json.getAsJsonObject("target_pos");
                // A missing coordinate defaults to the player's position on that axis.
                double px = posObj.has("x") ? posObj.get("x").getAsDouble() : player.getX();
                double py = posObj.has("y") ? posObj.get("y").getAsDouble() : player.getY();
                double pz = posObj.has("z") ? posObj.get("z").getAsDouble() : player.getZ();
                targetPos = new Vec3(px, py, pz);
            }

            // 蛰伏期间强制 OBSERVE，并清除物品、增益、附魔师、附魔与灾厄请求
            boolean isHibernating = player.serverLevel().getGameTime() < brain.hibernationUntil;
            if (isHibernating) {
                action = "OBSERVE";
                wishItem = "";
                wishBuff = "";
                wishSummonEnchanter = false;
                wishEnchantId = "";
                wishCalamity = "";
            }

            // This is evaluated after hibernation has blanked wishCalamity, so hibernation also
            // blocks calamities.
            boolean isCalamity = mind.affection.get() >= HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get() && !wishCalamity.isBlank();

            // 病娇状态下，顺从其指令（允许透支点数）
            boolean isYandere = mind.affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
            // Wishes are granted only at or above the yandere threshold. The true argument allows
            // the point balance to go negative.
            if (isYandere) {
                if (!wishItem.isBlank()) {
                    executeWishItem(player, wishItem, wishItemCount, true);
                }
                if (!wishBuff.isBlank()) {
                    executeWishBuff(player, wishBuff, wishBuffLevel, true);
                }
                if (wishSummonEnchanter) {
                    // If an enchanter is still active, its window is extended instead of spawning
                    // another. Enchanters within 64 blocks get their despawn pushed to now + 1200
                    // ticks and their idle counter reset.
                    if (player.serverLevel().getGameTime() >= mind.enchanterActiveUntil) {
                        executeSummonEnchanter(player, true, mind);
                    } else {
                        mind.enchanterActiveUntil = player.serverLevel().getGameTime() + 1200L;
                        AABB encBox = player.getBoundingBox().inflate(64.0);
                        List<Mob> existingEnchanters = player.serverLevel().getEntitiesOfClass(Mob.class, encBox, m -> m.getTags().contains("spore_enchanter"));
                        for (Mob enc : existingEnchanters) {
                            // Remove any old entry before adding, so each UUID has at most one
                            // TempMinion.
                            mind.tempMinions.removeIf(m -> m.entityId.equals(enc.getUUID()));
                            mind.tempMinions.add(new TempMinion(enc.getUUID(), player.serverLevel().getGameTime() + 1200L));
                            mind.helperIdleTicks.put(enc.getUUID(), 0);
                        }
                    }
                }
                if (wishSummonSacrificer) {
                    executeSummonSacrificer(player, mind);
                }
                if (action.equals("SCOUT") && targetPos != null) {
                    executeDispatchScout(player, targetPos, mind);
                }
                if (!wishEnchantId.isBlank()) {
                    // The level is clamped to at least 1, so the cost is never zero. For example,
                    // level 3 with 5 points per level costs 15. Points are taken now, and the
                    // enchant waits in pending fields.
                    int lvl = Math.max(1, wishEnchantLevel);
                    int cost = lvl * HiveConfig.COST_ENCHANT_PER_LEVEL.get();
                    if (tryDeductPoints(player, cost, true)) {
                        mind.pendingEnchantId = wishEnchantId;
                        mind.pendingEnchantLevel = lvl;
                        mind.pendingEnchantCost = cost;
                    }
                }
                if (recallHelpers) {
                    AABB searchBox = player.getBoundingBox().inflate(128.0);
                    List<Mob> helpers = player.serverLevel().getEntitiesOfClass(Mob.class, searchBox, m -> m.getTags().contains("spore_peaceful_helper"));
                    for (Mob helper : helpers) {
                        dismissHelper(player, helper, mind);
                    }
                    // Resetting the timer makes the next enchanter wish spawn a new one instead of
                    // extending.
                    mind.enchanterActiveUntil = 0L;
                }
            }

            if (isCalamity) {
                executeWishCalamity(player, wishCalamity, true);
            }

            if (!memory.isBlank()) {
                rememberLongTerm(mind, memory);
            }

            String cleanResponse = sanitizeChat(response, mind);
            if (!cleanResponse.isBlank() && HiveConfig.ENABLE_CHAT.get()) {
                ChatFormatting[] formats = isCalamity ? new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.BOLD} : new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.ITALIC};
                
                Component msg;
                if (HiveConfig.ENABLE_MULTIPLAYER.get()) {
                    msg = Component.literal("[心智 -> " + player.getName().getString() + "] " + cleanResponse)
                            .withStyle(formats);
                } else {
                    msg = Component.literal("[心智] " + cleanResponse)
                            .withStyle(formats);
                }
                
                // The message goes to every player, and every mind logs it in its conversation.
                // Only the addressed player gets lastHiveMessage, the recent list (capped at 5,
                // oldest dropped) and the speech-tracking update.
                player.serverLevel().getServer().getPlayerList().broadcastSystemMessage(msg, false);
                for (ServerPlayer p : player.serverLevel().getServer().getPlayerList().getPlayers()) {
                    PlayerMind pMind = getMind(p);
                    pMind.conversation.addHive(cleanResponse);
                    if (p.getUUID().equals(player.getUUID())) {
                        pMind.lastHiveMessage = cleanResponse;
                        pMind.recentHiveMessages.addLast(cleanResponse);
                        while (pMind.recentHiveMessages.size() > 5) {
                            pMind.recentHiveMessages.removeFirst();
                        }
                        pMind.tracking.onHiveSpeech(player.serverLevel().getGameTime());
                    }
                }
            }

            // Unknown actions fall back to OBSERVE. Outside the overworld, only OBSERVE, TAUNT and
            // RETREAT pass.
            if (!isAllowedAction(action)) {
                action = "OBSERVE";
            }
            if (player.level().dimension() != Level.OVERWORLD && !action.equals("OBSERVE") && !action.equals("TAUNT") && !action.equals("RETREAT")) {
                action = "OBSERVE";
            }

            // Permanent death is read from overworld data whatever dimension the player is in. It
            // forces OBSERVE with no unit and a count of 0.
            HiveWorldData data = HiveWorldData.get(player.server.overworld());
            if (data.isPermanentlyDead()) {
                action = "OBSERVE";
                unit = "";
                count = 0;
            }

            HiveBrain.INSTANCE.executeAction(player, action, role, unit, count, distance, mind.relationship, brain, mind.tracking, mind.affection, targetPos);
            // Pending events are cleared only after a decision executes. If parsing throws, they
            // remain for the next prompt.
            mind.pendingEvents.clear();
            // The prototype-attack flag lapses once game time reaches protoAttackUntil.
            if (mind.protoUnderAttack && player.serverLevel().getGameTime() >= mind.protoAttackUntil) {
                mind.protoUnderAttack = false;
            }
        } catch (Exception e) {
            System.err.println("[Spore AI] AI JSON处理失败：" + e.getMessage());
        }
    }

    /**
     * Spawns one vigil scout at the target. It searches from 2 blocks above the target down to the
     * first block with collision and stands the scout one block above it. The search stops at the
     * minimum build height if nothing solid is found.
     */
    private static void executeDispatchScout(ServerPlayer player, Vec3 targetPos, PlayerMind mind) {
        ServerLevel level = player.serverLevel();
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos(targetPos.x, targetPos.y + 2.0, targetPos.z);
        while (mpos.getY() > level.getMinBuildHeight() && level.getBlockState(mpos).getCollisionShape(level, mpos).isEmpty()) {
            mpos.move(Direction.DOWN);
        }
        double sy = mpos.getY() + 1.0;
        EntityType<?> vigilType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:vigil"));
        if (vigilType != null) {
            Entity spawned = vigilType.create(level);
            if (spawned instanceof Mob scout) {
                CompoundTag tag = new CompoundTag();
                // Variant is set through a save, edit, load round trip of the mob's NBT before it
                // enters the world.
                scout.saveWithoutId(tag);
                tag.putInt("Variant", 0);
                scout.load(tag);
                scout.moveTo(targetPos.x, sy, targetPos.z, 0.0f, 0.0f);
                scout.addTag("spore_helper");
                scout.addTag("spore_scout");
                level.addFreshEntity(scout);
                spawnEmergeEffect(level, new Vec3(targetPos.x, sy, targetPos.z), scout);
                // The scout is tracked with a trigger tick 60 game ticks after spawning.
                long triggerTick = level.getGameTime() + 60L;
                mind.activeScouts.add(new ActiveScout(scout.getUUID(), level, targetPos, triggerTick));
            }
        }
    }

    /**
     * Spawns four mobs, each drawn at random from three unit types, and snaps each to the ground
     * the same way as the scout.
     */
    private static void triggerAssaultWave(ServerLevel level, Vec3 targetPos, ServerPlayer player) {
        level.playSound(null, BlockPos.containing(targetPos), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.5f, 0.4f);
        String[] waveUnits = {"spore:knight", "spore:vanguard", "spore:leaper"};
        for (int i = 0; i < 4; i++) {
            String unit = waveUnits[ThreadLocalRandom.current().nextInt(waveUnits.length)];
            // (r - 0.5) * 6 spreads each mob within plus or minus 3 blocks of the target on x and
            // z.
            double rx = targetPos.x + (ThreadLocalRandom.current().nextDouble() - 0.5) * 6.0;
            double rz = targetPos.z + (ThreadLocalRandom.current().nextDouble() - 0.5) * 6.0;
            BlockPos rPos = BlockPos.containing(rx, targetPos.y + 2.0, rz);
            BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos(rPos.getX(), rPos.getY(), rPos.getZ());
            while (mpos.getY() > level.getMinBuildHeight() && level.getBlockState(mpos).getCollisionShape(level, mpos).isEmpty()) {
                mpos.move(Direction.DOWN);
            }
            double sy = mpos.getY() + 1.0;
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(unit));
            if (type != null) {
                Entity spawned = type.create(level);
                if (spawned instanceof Mob mob) {
                    mob.moveTo(rx, sy, rz, ThreadLocalRandom.current().nextFloat() * 360.0f, 0.0f);
                    mob.addTag("spore_helper");
                    level.addFreshEntity(mob);
                    spawnEmergeEffect(level, new Vec3(rx, sy, rz), mob);
                }
            }
        }
        player.sendSystemMessage(Component.literal("§c[心智] 目标区域已确认。我的子体们降临了……去把那里彻底染成我们的颜色吧。")
                .withStyle(ChatFormatting.ITALIC));
    }

    /**
     * Turns a mob into a stationary, harmless prop. It drops its target, gets zero damage and
     * speed, and gets full knockback resistance. Attributes the mob lacks are skipped.
     */
    private static void makeDeliveryProp(Mob mob) {
        mob.setTarget(null);
        mob.addTag("spore_peaceful_helper");
        AttributeInstance damageAttr = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damageAttr != null) damageAttr.setBaseValue(0.0);
        AttributeInstance speedAttr = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speedAttr != null) speedAttr.setBaseValue(0.0);
        AttributeInstance kbResistAttr = mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kbResistAttr != null) kbResistAttr.setBaseValue(1.0);
    }

    /**
     * Cost tiers come from substrings of the registry path, and the first match wins.
     * enchanted_golden_apple is checked before "gold", so it costs 8, not 2. For example, a
     * diamond item with a multiplier of 3 costs 4 * 3 = 12.
     */
    private static int getItemCost(Item item) {
        String path = BuiltInRegistries.ITEM.getKey(item).getPath().toLowerCase(Locale.ROOT);
        int baseCost = 1;
        if (path.contains("netherite") || path.contains("enchanted_golden_apple")) {
            baseCost = 8;
        } else if (path.contains("diamond") || path.contains("emerald") || path.contains("ender_pearl") || path.contains("blaze_rod")) {
            baseCost = 4;
        } else if (path.contains("gold") || path.contains("redstone") || path.contains("lapis") || path.contains("slime_ball")) {
            baseCost = 2;
        }
        return baseCost * HiveConfig.COST_ITEM_MULTIPLIER.get();
    }

    /**
     * A sacrificer never overdraws points. It costs 1 during hibernation. It spawns 2.5 blocks
     * away facing the player (yaw + 180) and is listed to despawn after 1200 ticks.
     */
    private static void executeSummonSacrificer(ServerPlayer player, PlayerMind mind) {
        boolean isHibernating = player.serverLevel().getGameTime() < HiveBrain.INSTANCE.hibernationUntil;
        int cost = isHibernating ? 1 : HiveConfig.COST_SUMMON_ENCHANTER.get();
        if (!tryDeductPoints(player, cost, false)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 2.5);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:delusioner"));
        if (type != null) {
            Entity spawned = type.create(level);
            if (spawned instanceof Mob sacrificer) {
                CompoundTag tag = new CompoundTag();
                sacrificer.saveWithoutId(tag);
                tag.putInt("Variant", 0);
                sacrificer.load(tag);
                sacrificer.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot() + 180.0f, 0.0f);
                sacrificer.addTag("spore_helper");
                sacrificer.addTag("spore_sacrificer");
                makeDeliveryProp(sacrificer);
                sacrificer.getLookControl().setLookAt(player, 360.0f, 360.0f);
                level.addFreshEntity(sacrificer);
                mind.tempMinions.removeIf(m -> m.entityId.equals(sacrificer.getUUID()));
                mind.tempMinions.add(new TempMinion(sacrificer.getUUID(), level.getGameTime() + 1200L));
                spawnEmergeEffect(level, spawnPos, sacrificer);
            }
        }
    }

    /**
     * Summons an enchanter (Variant 1) 3 blocks away, facing the player. allowOverdraft decides
     * whether the balance may go negative. The enchanter's despawn time and enchanterActiveUntil
     * are both set to now + 1200 ticks.
     */
    private static void executeSummonEnchanter(ServerPlayer player, boolean allowOverdraft, PlayerMind mind) {
        int cost = HiveConfig.COST_SUMMON_ENCHANTER.get();
        if (!tryDeductPoints(player, cost, allowOverdraft)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 3.0);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:delusioner"));
        if (type != null) {
            Entity spawned = type.create(level);
            if (spawned instanceof Mob enchanter) {
                CompoundTag tag = new CompoundTag();
                enchanter.saveWithoutId(tag);
                tag.putInt("Variant", 1);
                enchanter.load(tag);
                enchanter.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot() + 180.0f, 0.0f);
                enchanter.addTag("spore_helper");
                enchanter.addTag("spore_enchanter");
                makeDeliveryProp(enchanter);
                enchanter.getLookControl().setLookAt(player, 360.0f, 360.0f);
                level.addFreshEntity(enchanter);
                mind.tempMinions.removeIf(m -> m.entityId.equals(enchanter.getUUID()));
                mind.tempMinions.add(new TempMinion(enchanter.getUUID(), level.getGameTime() + 1200L));
                mind.enchanterActiveUntil = level.getGameTime() + 1200L;
                spawnEmergeEffect(level, spawnPos, enchanter);
            }
        }
    }
}
