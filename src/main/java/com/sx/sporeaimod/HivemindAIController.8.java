package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    private static final Map<UUID, PlayerMind> MINDS = new HashMap<>();

    private static void executeWishItem(ServerPlayer player, String itemStr, int amount, boolean bypassVigil) {
        String itemName = itemStr.trim();
        if (!itemName.contains(":")) {
            itemName = "minecraft:" + itemName;
        }

        net.minecraft.resources.ResourceLocation itemLoc = net.minecraft.resources.ResourceLocation.tryParse(itemName);
        if (itemLoc == null || !BuiltInRegistries.ITEM.containsKey(itemLoc)) {
            return;
        }

        Item item = BuiltInRegistries.ITEM.get(itemLoc);
        // Clamps the count to 1..max stack size, so 100 of a 64-stack item becomes 64, and 0 or a
        // negative amount becomes 1. The cost scales with the clamped count: an item cost of 5
        // times 64 gives 320.
        int safeCount = Math.max(1, Math.min(amount, item.getDefaultMaxStackSize()));
        int itemCost = getItemCost(item);
        int totalCost = itemCost * safeCount;

        // Points are taken before anything spawns. The early returns below do not give them back.
        if (!tryDeductPoints(player, totalCost, bypassVigil)) {
            return;
        }

        ServerLevel level = player.serverLevel();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 2.5D);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(net.minecraft.resources.ResourceLocation.parse("spore:vigil"));
        if (type == null) {
            return;
        }

        Entity entity = type.create(level);
        if (!(entity instanceof Mob mob)) {
            return;
        }

        // Sets "Variant" by a save/modify/load round-trip through NBT, so the mob is reconfigured
        // before it is placed in the world.
        CompoundTag tag = new CompoundTag();
        mob.saveWithoutId(tag);
        tag.putInt("Variant", 2);
        mob.load(tag);
        mob.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot() + 180.0F, 0.0F);
        mob.addTag("spore_helper");
        mob.addTag("spore_courier");
        makeDeliveryProp(mob);
        mob.getLookControl().setLookAt(player, 360.0F, 360.0F);
        level.addFreshEntity(mob);

        ItemStack giveStack = new ItemStack(item, safeCount);
        ItemEntity drop = new ItemEntity(level, spawnPos.x, spawnPos.y + 1.5D, spawnPos.z, giveStack);
        // Throws the stack from 1.5 blocks above the courier toward the player's eyes at 0.35
        // blocks per tick, plus 0.30 of upward lift so it arcs.
        Vec3 toPlayer = player.getEyePosition().subtract(spawnPos.x, spawnPos.y + 1.5D, spawnPos.z).normalize().scale(0.35D);
        drop.setDeltaMovement(toPlayer.x, toPlayer.y + 0.30D, toPlayer.z);
        // A 10-tick pickup delay lets the stack fly before anyone can grab it.
        drop.setPickUpDelay(10);
        level.addFreshEntity(drop);
        spawnEmergeEffect(level, spawnPos, mob);

        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Places a sign with a random four-line message on 20% of deliveries.
        if (random.nextDouble() < 0.20D) {
            BlockPos signPos = BlockPos.containing(spawnPos);
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);
            String[][] slackerComplaints = {
                {"[心智小姐的派送员]", "我真cao了天天催催催，", "老子不想干了！", "——某社畜"},
                {"[哨戒秒送]", "上头一张嘴，", "下属跑断腿。", "——不知名的打工人"},
                {"[小姐这是怎么了]", "小姐这么关照你", "难道说？", "Ciallo～(∠・ω< )⌒"},
                {"[哨戒速达]", "这活真不是人干的", "奶奶的心智说要扣我绩效", "苦逼打工人小哨"}
            };
            String[] msg = slackerComplaints[random.nextInt(slackerComplaints.length)];
            // Sign text is written through commands at permission level 4 with output suppressed.
            // Any failure is swallowed so the delivery itself still stands.
            try {
                CommandSourceStack source = player.server.createCommandSourceStack()
                        .withLevel(level)
                        .withPermission(4)
                        .withSuppressedOutput();
                for (int i = 0; i < msg.length; i++) {
                    String cmd = String.format(java.util.Locale.ROOT,
                            "data modify block %d %d %d front_text.messages[%d] set value '{\"text\":\"%s\"}'",
                            signPos.getX(), signPos.getY(), signPos.getZ(), i, msg[i]);
                    player.server.getCommands().performPrefixedCommand(source, cmd);
                }
            } catch (Exception ignored) {}
        }

        PlayerMind mind = getMind(player);
        // Drops any older entry for this UUID first, so each courier has exactly one timer. 20 *
        // 20 ticks is 20 seconds.
        mind.tempMinions.removeIf(t -> t.entityId.equals(mob.getUUID()));
        mind.tempMinions.add(new TempMinion(mob.getUUID(), level.getGameTime() + 20 * 20L));
    }

    private static void executeWishBuff(ServerPlayer player, String effectName, int tier, boolean bypassVigil) {
        String buffName = effectName.trim().toLowerCase(java.util.Locale.ROOT);
        // Matches the trimmed, lowercased name. Any unknown name falls back to regeneration
        // instead of failing.
        Holder<MobEffect> effect = switch (buffName) {
            case "regeneration", "生命恢复", "恢复" -> MobEffects.REGENERATION;
            case "strength", "力量" -> MobEffects.DAMAGE_BOOST;
            case "resistance", "抗性", "抗性提升" -> MobEffects.DAMAGE_RESISTANCE;
            case "speed", "迅捷" -> MobEffects.MOVEMENT_SPEED;
            case "water_breathing", "水肺" -> MobEffects.WATER_BREATHING;
            case "night_vision", "夜视" -> MobEffects.NIGHT_VISION;
            case "haste", "急迫" -> MobEffects.DIG_SPEED;
            case "absorption", "吸收" -> MobEffects.ABSORPTION;
            default -> MobEffects.REGENERATION;
        };

        int amplifier;
        String helperId;
        // Tier 2 and up maps to amplifier tier-1, capped at 4: tier 3 gives amplifier 2 (level
        // III), and tier 10 gives 4. Tier 1 gives 0. Tier 0 or below picks 0 or 1 at random, and
        // the helper type follows that roll.
        if (tier >= 2) {
            amplifier = Math.min(tier - 1, 4);
            helperId = "spore:braurei";
        } else if (tier == 1) {
            amplifier = 0;
            helperId = "spore:spitter";
        } else {
            amplifier = ThreadLocalRandom.current().nextInt(2);
            helperId = amplifier == 1 ? "spore:braurei" : "spore:spitter";
        }

        // Example: a base of 20 with amplifier 2 costs 3 * 20 = 60.
        int effectCost = (amplifier + 1) * HiveConfig.COST_BUFF_BASE.get();
        if (!tryDeductPoints(player, effectCost, bypassVigil)) {
            return;
        }

        ServerLevel level = player.serverLevel();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 3.0D);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(net.minecraft.resources.ResourceLocation.parse(helperId));
        if (type != null) {
            Entity entity = type.create(level);
            if (entity instanceof Mob mob) {
                mob.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot() + 180.0F, 0.0F);
                mob.addTag("spore_helper");
                mob.addTag("spore_buffer");
                makeDeliveryProp(mob);
                mob.getLookControl().setLookAt(player, 360.0F, 360.0F);
                level.addFreshEntity(mob);
                spawnEmergeEffect(level, spawnPos, mob);
                PlayerMind mind = getMind(player);
                // 10 * 20 ticks keeps the buffer around for 10 seconds.
                mind.tempMinions.add(new TempMinion(mob.getUUID(), level.getGameTime() + 10 * 20L));
            }
        }

        // 6000 ticks is five minutes. The effect is not ambient, and its particles and icon are
        // shown.
        player.addEffect(new MobEffectInstance(effect, 6000, amplifier, false, true, true));
        level.playSound(null, player.blockPosition(), SoundEvents.SPLASH_POTION_BREAK, SoundSource.PLAYERS, 1.0F, 1.0F);
        level.sendParticles(ParticleTypes.CRIMSON_SPORE, player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.5, 0.5, 0.5, 0.1);
        level.sendParticles(ParticleTypes.WITCH, player.getX(), player.getY() + 1.0, player.getZ(), 20, 0.5, 0.5, 0.5, 0.1);
    }

    private static void executeWishCalamity(ServerPlayer player, String entityIdStr, boolean bypassVigil) {
        // Lowercased, with "spore" as the default namespace when none is given.
        String entityId = entityIdStr.trim().toLowerCase(java.util.Locale.ROOT);
        if (!entityId.contains(":")) {
            entityId = "spore:" + entityId;
        }
        net.minecraft.resources.ResourceLocation entityLoc = net.minecraft.resources.ResourceLocation.tryParse(entityId);
        if (entityLoc == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(entityLoc)) {
            return;
        }

        ServerLevel level = player.serverLevel();
        Vec3 hivePos = HiveBrain.INSTANCE.getHiveOrigin(player);
        double distance = player.position().distanceTo(hivePos);

        // Looks for mobs in a 200-block cube centred on the hive origin.
        AABB searchArea = new AABB(hivePos.x - 100, hivePos.y - 100, hivePos.z - 100,
                                   hivePos.x + 100, hivePos.y + 100, hivePos.z + 100);
        List<Mob> trapped = level.getEntitiesOfClass(Mob.class, searchArea,
                e -> {
                    net.minecraft.resources.ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
                    // Only idle mobs of the requested type qualify: no current target and not
                    // already tagged as a helper.
                    return id != null && id.equals(entityLoc) && e.getTarget() == null && !e.getTags().contains("spore_helper");
                });

        int baseCost = HiveConfig.COST_CALAMITY_BASE.get();
        // Adds baseCost/10 (at least 1) per full 10 blocks from the hive. With a base of 100 and a
        // distance of 250, this is 25 * 10 = 250, for 350 in all.
        int distPenalty = (int)(distance / 10.0) * Math.max(1, baseCost / 10);
        int finalCost = baseCost + distPenalty;
        Mob taskMob = null;
        if (!trapped.isEmpty()) {
            taskMob = trapped.get(0);
            // Reusing an existing mob costs only the distance penalty, with a floor of 10. At 35
            // blocks with a base of 100 that is 30.
            finalCost = Math.max(10, distPenalty);
        }

        if (!tryDeductPoints(player, finalCost, bypassVigil)) {
            return;
        }

        // Minutes * 1200 ticks. The cooldown is set once points are paid, whether or not a mob
        // then appears. It lives on the single HiveBrain instance.
        long cooldownTicks = HiveConfig.CALAMITY_COOLDOWN_MINUTES.get() * 60L * 20L;
        HiveBrain.INSTANCE.calamityCooldownUntil = level.getGameTime() + cooldownTicks;

        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 8.0D);
        if (taskMob != null) {
            taskMob.teleportTo(spawnPos.x, spawnPos.y, spawnPos.z);
            taskMob.addTag("spore_helper");
            spawnCalamityEffects(level, spawnPos);
        } else {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(entityLoc);
            if (type != null) {
                Entity entity = type.create(level);
                if (entity instanceof Mob mob) {
                    mob.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot() + 180.0F, 0.0F);
                    mob.addTag("spore_helper");
                    level.addFreshEntity(mob);
                    spawnCalamityEffects(level, spawnPos);
                }
            }
        }
    }

    private static void spawnCalamityEffects(ServerLevel level, Vec3 pos) {
        LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(level);
        if (lightning != null) {
            lightning.moveTo(pos);
            // Visual only, so the bolt neither damages nor ignites anything.
            lightning.setVisualOnly(true);
            level.addFreshEntity(lightning);
        }
        level.playSound(null, BlockPos.containing(pos), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3.0F, 0.5F);
        level.playSound(null, BlockPos.containing(pos), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 2.0F, 0.5F);
    }


    private static void addPendingEvent(ServerPlayer player, HiveEvent event) {
        PlayerMind mind = getMind(player);
        // Urgent events skip the duplicate check and are always queued.
        if (!event.urgent() && isDuplicateRecentEvent(mind, event)) {
            return;
        }
        mind.pendingEvents.addLast(event);
        mind.eventHistory.addLast(event);
        // History keeps the newest 30 events and urgent events the newest 8. The oldest are
        // dropped first.
        while (mind.eventHistory.size() > 30) {
            mind.eventHistory.removeFirst();
        }
        if (event.urgent()) {
            mind.urgentEvents.addLast(event);
            while (mind.urgentEvents.size() > 8) {
                mind.urgentEvents.removeFirst();
            }
        }
        HiveBrain.INSTANCE.observe(player, event);
    }

    private static boolean isDuplicateRecentEvent(PlayerMind mind, HiveEvent event) {
        for (HiveEvent old : mind.eventHistory) {
            if (old.type() != event.type()) {
                continue;
            }
            // An event of the same type within 200 ticks (10 seconds), before or after, counts as
            // a repeat.
            if (Math.abs(event.gameTime() - old.gameTime()) <= 200L) {
                return true;
            }
        }
        return false;
    }

    private static void scheduleImmediate(ServerPlayer player, PlayerMind mind) {
        // Never reschedules while a request is still in flight.
        if (player == null || mind == null || mind.aiRequestInFlight) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        // Pulls the next think forward only if at least 100 ticks (5 seconds) have passed since
        // the last API call. Otherwise nextThinkTick is left unchanged.
        if (now - mind.lastApiTick >= 100L) {
            mind.nextThinkTick = now + 1L;
        }
    }

    private static void rememberLongTerm(PlayerMind mind, String memory) {
        if (memory == null || memory.isBlank()) {
            return;
        }
        String clean = memory.trim();
        String normalized = normalizeText(clean);
        for (String old : mind.longTermMemories) {
            // Duplicates are compared after normalization, so case and punctuation differences do
            // not add entries. At most 12 are kept, oldest dropped first.
            if (normalizeText(old).equals(normalized)) {
                return;
            }
        }
        mind.longTermMemories.addLast(clean);
        while (mind.longTermMemories.size() > 12) {
            mind.longTermMemories.removeFirst();
        }
    }

    private static String sanitizeChat(String message, PlayerMind mind) {
        if (message == null || message.isBlank()) {
            return "";
        }
        String text = message.trim();
        // Strips a leading speaker label and any colons or spaces after it.
        text = text.replaceAll("^(?im)(\\[心智\\]|心智|雏形蜂巢思维)[:：\\s]*", "");
        String normalized = normalizeText(text);
        if (normalized.equals(normalizeText(mind.lastHiveMessage))) {
            return "";
        }
        for (String old : mind.recentHiveMessages) {
            String oldNorm = normalizeText(old);
            // Beyond exact repeats, two messages whose normalized text shares the first 8
            // characters also count as repeats. Shorter texts must match exactly.
            if (normalized.equals(oldNorm) || (normalized.length() >= 8 && oldNorm.length() >= 8 && normalized.substring(0, 8).equals(oldNorm.substring(0, 8)))) {
                return "";
            }
        }
        // Replies made only of punctuation, or placeholder words, are discarded.
        if (text.matches("^[.。…、，,!?！？~～\\s]+$") || normalized.equals("none") || normalized.equals("null") || normalized.equals("无")) {
            return "";
        }
        boolean claimsAdvancement = normalized.contains("获得成就") || normalized.contains("完成成就")
                || normalized.contains("achievement") || normalized.contains("advancement");
        // Text that claims an achievement is dropped unless a real one was seen in the last
        // minute.
        if (claimsAdvancement && !hasRecentAdvancement(mind)) {
            return "";
        }
        return text;
    }

    private static boolean hasRecentAdvancement(PlayerMind mind) {
        if (mind.lastRealAdvancement == null) {
            return false;
        }
        long age = mind.lastObservedGameTime - mind.lastRealAdvancement.gameTime();
        // 1200 ticks is 60 seconds. A negative age, where the advancement is newer than the last
        // observation, is rejected.
        return age >= 0L && age <= 20L * 60L;
    }

    private static String normalizeText(String text) {
        if (text == null) {
            return "";
        }
        // Lowercases and removes whitespace and the listed punctuation, so "Hello, World!" becomes
        // "helloworld".
        return text.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[\\s，。！？、,.!?~～…]+", "");
    }

    private static boolean isAllowedAction(String action) {
        if (action == null) {
            return false;
        }
        // Case-insensitive whitelist. Any other action string, or null, is rejected.
        return switch (action.toUpperCase(java.util.Locale.ROOT)) {
            case "OBSERVE", "SCOUT", "STALK", "REINFORCE", "ASSAULT", "RETREAT", "INFECT", "TAUNT", "FORTIFY" -> true;
            default -> false;
        };
    }

    /**
     * Returns the fallback when the key is missing, JSON null, or of the wrong type.
     */
    private static String getString(JsonObject json, String key, String fallback) {
        try {
            return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static boolean getBoolean(JsonObject json, String key, boolean fallback) {
        try {
            return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsBoolean() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int getInt(JsonObject json, String key, int fallback) {
        try {
            // Clamps to 0..64, so 100 becomes 64 and -5 becomes 0.
            return json.has(key) && !json.get(key).isJsonNull() ? Math.max(0, Math.min(64, json.get(key).getAsInt())) : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Compares squared distances. Returns null when the level has no players.
     */
    private static ServerPlayer findNearestPlayer(ServerLevel level, Entity entity) {
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            double dist = player.distanceToSqr(entity);
            if (dist < best) {
                best = dist;
                nearest = player;
            }
        }
        return nearest;
    }

    private static PlayerMind getMind(ServerPlayer player) {
        // One mind per player UUID, created on first access and kept in MINDS.
        return MINDS.computeIfAbsent(player.getUUID(), uuid -> new PlayerMind());
    }

    /**
     * Substring checks run top-down, so the highest tier wins. For "minecraft:ender_dragon",
     * "dragon" hits the first line and gives 3 before "ender" is checked.
     */
    private static int estimateNormalMobDanger(String entityId) {
        String id = entityId.toLowerCase(java.util.Locale.ROOT);
        if (id.contains("warden") || id.contains("wither") || id.contains("dragon")) return 3;
        if (id.contains("ravager") || id.contains("blaze") || id.contains("ender")) return 2;
        return 1;
    }

    /**
     * Same top-down substring rule, on a 1 to 5 scale.
     */
    private static int estimateSporeDanger(String entityId) {
        String id = entityId.toLowerCase(java.util.Locale.ROOT);
        if (id.contains("sieger") || id.contains("calamity")) return 5;
        if (id.contains("knight") || id.contains("vanguard") || id.contains("braiomil") || id.contains("braurei") || id.contains("delusioner")) return 4;
        if (id.contains("leaper") || id.contains("spitter")) return 3;
        return 1;
    }

    /**
     * Keyword substring match. Lowercasing only affects the Latin keywords.
     */
    private static boolean isImportantSpeech(String speech) {
        String s = speech.toLowerCase(java.util.Locale.ROOT);
        return s.contains("你是谁") || s.contains("你在吗") || s.contains("你听得见") || s.contains("心智")
                || s.contains("蜂巢") || s.contains("真菌") || s.contains("孢子") || s.contains("喜欢")
                || s.contains("讨厌") || s.contains("害怕") || s.contains("spore") || s.contains("hive");
    }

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
     * despawnTime is an absolute game time in ticks.
     */
    private static final class TempMinion {
        final UUID entityId;
        final long despawnTime;

        TempMinion(UUID entityId, long despawnTime) {
            this.entityId = entityId;
            this.despawnTime = despawnTime;
        }
    }
}
