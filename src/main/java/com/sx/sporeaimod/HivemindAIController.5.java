package com.sx.sporeaimod;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Server-side handlers for hive helpers, spawn gating, periodic buffs and AI thinking; per-player
 * state is kept in a PlayerMind.
 */
@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {
    /**
     * An expiry record holding the entity UUID and the absolute game tick at which it is
     * dismissed.
     */
    private static final class TempMinion {
        final UUID entityId;
        final long despawnTime;
        TempMinion(UUID entityId, long despawnTime) { this.entityId = entityId; this.despawnTime = despawnTime; }
    }

    private static Vec3 getSafeSpawnPosNear(ServerLevel level, ServerPlayer player, double distance) {
        Vec3 lookVec = player.getLookAngle();
        Vec3 spawnVec = player.position().add(lookVec.x * distance, 0, lookVec.z * distance);
        BlockPos targetPos = BlockPos.containing(spawnVec.x, player.getY(), spawnVec.z);

        // Fall back to the player's own position if the spot ahead is obstructed
        if (!level.getBlockState(targetPos).getCollisionShape(level, targetPos).isEmpty() || !level.getBlockState(targetPos.above()).getCollisionShape(level, targetPos.above()).isEmpty()) {
            spawnVec = player.position();
            targetPos = player.blockPosition();
        }

        // The scan starts two blocks up and descends to the first block with a collision shape;
        // the result is one above it. On flat ground at y 63 with the player at 64, it returns
        // 64.0.
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos(targetPos.getX(), targetPos.getY() + 2, targetPos.getZ());
        // If nothing solid is found, the scan stops at the world floor.
        while (mpos.getY() > level.getMinBuildHeight() && level.getBlockState(mpos).getCollisionShape(level, mpos).isEmpty()) {
            mpos.move(Direction.DOWN);
        }
        return new Vec3(spawnVec.x, mpos.getY() + 1.0, spawnVec.z);
    }

    private static void spawnEmergeEffect(ServerLevel level, Vec3 pos, Entity mob) {
        level.playSound(null, BlockPos.containing(pos), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1.2f, 0.5f);
        level.playSound(null, BlockPos.containing(pos), SoundEvents.SCULK_BLOCK_BREAK, SoundSource.HOSTILE, 1.2f, 0.5f);
        level.playSound(null, BlockPos.containing(pos), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 1.5f, 0.5f);
        // Sampling 0.2 below the feet picks the block stood on. Air or non-solid blocks fall back
        // to dirt so the burst shows a block texture.
        BlockPos posUnder = BlockPos.containing(pos.x, pos.y - 0.2, pos.z);
        BlockState stateUnder = level.getBlockState(posUnder);
        if (stateUnder.isAir() || !stateUnder.isSolidRender(level, posUnder)) {
            stateUnder = Blocks.DIRT.defaultBlockState();
        }
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, stateUnder), pos.x, pos.y + 0.5, pos.z, 150, 0.4, 0.2, 0.4, 0.05);
        level.sendParticles(ParticleTypes.CRIMSON_SPORE, pos.x, pos.y + 1.0, pos.z, 100, 0.5, 0.5, 0.5, 0.01);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, pos.x, pos.y + 1.0, pos.z, 60, 0.4, 0.1, 0.4, 0.02);

        if (mob instanceof LivingEntity living) {
            living.teleportTo(pos.x, pos.y, pos.z);
            living.setDeltaMovement(0, 0.05, 0);
            // Without hasImpulse the small upward nudge may not reach clients.
            living.hasImpulse = true;
            // For 3 seconds the mob is held in place by slowness amplifier 10 and shielded by
            // resistance amplifier 5, with particles and icon hidden.
            living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 10, false, false, false));
            living.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 5, false, false, false));
        }
    }

    private static void spawnDelusionerEffect(ServerLevel level, Vec3 pos, ServerPlayer player, PlayerMind mind) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:delusioner"));
        if (type != null) {
            Entity spawned = type.create(level);
            if (spawned instanceof net.minecraft.world.entity.Mob delusioner) {
                CompoundTag tag = new CompoundTag();
                delusioner.saveWithoutId(tag);
                tag.putInt("Variant", 1);
                // The tag saved just above also holds this mob's position, so load puts it back
                // where it was created; the position must be set after load, not before.
                delusioner.load(tag);
                delusioner.moveTo(pos.x, pos.y, pos.z, player.getYRot() + 180.0f, 0.0f);
                // These tags must be added before addFreshEntity, because the join handler cancels
                // new spore mobs during hibernation unless one of its exempt tags is already
                // present.
                delusioner.addTag("spore_helper");
                delusioner.addTag("spore_delusioner_fx");
                level.addFreshEntity(delusioner);
                makeDeliveryProp(delusioner);
                delusioner.getLookControl().setLookAt(player, 360.0f, 360.0f);
                // Removing first keeps a single expiry entry per UUID; this one expires after 100
                // ticks.
                mind.tempMinions.removeIf(m -> m.entityId.equals(delusioner.getUUID()));
                mind.tempMinions.add(new TempMinion(delusioner.getUUID(), level.getGameTime() + 100L));
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, pos.x, pos.y + 1.0, pos.z, 50, 0.5, 0.5, 0.5, 0.1);
                level.playSound(null, BlockPos.containing(pos), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 1.0f, 0.5f);
            }
        }
    }

    private static void forceSporesToDefend(ServerPlayer player, LivingEntity attacker) {
        ServerLevel level = player.serverLevel();
        AABB area = player.getBoundingBox().inflate(32.0);
        List<Mob> nearbySpores = level.getEntitiesOfClass(Mob.class, area, HiveBrain::isSporeEntity);
        for (Mob spore : nearbySpores) {
            // Mobs already on this attacker are skipped so their targeting is not reset.
            if (spore.isAlive() && spore.getTarget() != attacker) {
                spore.setTarget(attacker);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) return;

        // Lightning never strikes near helpers
        if (event.getEntity() instanceof LightningBolt lightning && event.getLevel() instanceof ServerLevel sLevel) {
            AABB box = lightning.getBoundingBox().inflate(20.0);
            // Any bolt whose box, grown by 20 blocks, touches a helper is cancelled before it
            // exists.
            boolean nearHelper = !sLevel.getEntitiesOfClass(Mob.class, box, m -> m.getTags().contains("spore_helper")).isEmpty();
            if (nearHelper) {
                event.setCanceled(true);
                return;
            }
        }

        if (!(event.getEntity() instanceof Mob mob) || !(event.getLevel() instanceof ServerLevel level)) return;

        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        if (id == null) return;
        String entityId = id.toString();
        long now = level.getGameTime();

        // During hibernation, newly created spore mobs are refused. Mobs loaded from disk are
        // kept, and the three exempt tags let helpers spawned by this controller through.
        if (entityId.startsWith("spore:") && now < HiveBrain.INSTANCE.hibernationUntil && !event.loadedFromDisk()) {
            if (!mob.getTags().contains("spore_peaceful_helper") && !mob.getTags().contains("spore_delusioner_fx") && !mob.getTags().contains("spore_sacrificer")) {
                event.setCanceled(true);
                return;
            }
        }

        if ("spore:proto".equals(entityId)) {
            HiveWorldData data = HiveWorldData.get(level.getServer().overworld());
            // After a death the proto may only join once respawn is ready, unless it is the one
            // already tracked; a permanent death blocks it for good.
            if (data.isPermanentlyDead() || (data.getDeathCount() > 0 && !data.isRespawnReady(now) && !data.isTrackedProto(mob))) {
                event.setCanceled(true);
            }
        }
    }

    private static void dismissHelper(ServerPlayer player, net.minecraft.world.entity.Mob helper, PlayerMind mind) {
        ResourceLocation eid = BuiltInRegistries.ENTITY_TYPE.getKey(helper.getType());
        if (eid != null) {
            int c = HiveBrain.INSTANCE.getDeploymentCost(eid.toString());
            // The refund is a third of the deployment cost, at least 1: a cost of 10 returns 3,
            // and a cost of 2 returns 1.
            HiveBrain.INSTANCE.addInfectionPoints(Math.max(1, c / 3));
        }
        if (helper.getTags().contains("spore_enchanter")) {
            mind.enchanterActiveUntil = 0L;
            if (!mind.pendingEnchantId.isBlank()) {
                // Points held for an unfinished enchant go back to the player, and the pending
                // request is cleared.
                HiveWorldData.get(player.serverLevel().getServer().overworld()).addPlayerPoints(player.getUUID(), mind.pendingEnchantCost);
                mind.pendingEnchantId = "";
                mind.pendingEnchantLevel = 0;
                mind.pendingEnchantCost = 0;
            }
        }
        player.serverLevel().sendParticles(ParticleTypes.LARGE_SMOKE, helper.getX(), helper.getY() + 1.0, helper.getZ(), 25, 0.5, 0.5, 0.5, 0.05);
        helper.discard();
        mind.helperIdleTicks.remove(helper.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().isClientSide()) return;
        long now = player.serverLevel().getGameTime();
        PlayerMind mind = getMind(player);

        if (now % 20L == 0L) {
            int hivePts = HiveBrain.INSTANCE.infectionPoints();
            int playerPts = HiveWorldData.get(player.serverLevel().getServer().overworld()).getPlayerPoints(player.getUUID());
            player.connection.send(new Sporeai.SyncStatsPayload(mind.affection.get(), hivePts, playerPts));
        }

        // This handler runs for every online player, so each one adds 10 points per minute.
        if (now % 1200L == 0L) {
            HiveBrain.INSTANCE.addInfectionPoints(10);
        }

        // Game time went backwards: reset all timers and transient state
        if (now < mind.lastObservedGameTime) {
            mind.lastApiTick = -1000000L; mind.lastAmbientThought = -1000000L; mind.lastTrackingSample = -1000000L;
            mind.lastHuntTick = -1000000L; mind.lastRescueTick = -1000000L; mind.nextThinkTick = 0L;
            mind.tempMinions.clear(); mind.helperIdleTicks.clear(); mind.pendingEnchantId = ""; mind.activeScouts.clear(); mind.enchanterActiveUntil = 0L;
        }
        mind.lastObservedGameTime = now;

        if (!mind.activeScouts.isEmpty() && now % 20L == 0L) {
            ServerLevel level = player.serverLevel();
            mind.activeScouts.removeIf(scout -> {
                Entity e = level.getEntity(scout.scoutUuid);
                // A scout that can no longer be found or is dead counts as lost, and the player is
                // told.
                if (e == null || !e.isAlive()) {
                    player.sendSystemMessage(Component.literal("§c[心智] 啧，去踩点的小家伙被碾碎了……看来那里有些抗拒同化的硬骨头，你要当心点。").withStyle(ChatFormatting.ITALIC));
                    return true;
                }
                if (now >= scout.triggerTick) {
                    // During hibernation a scout that reaches its trigger time is removed without
                    // launching a wave.
                    if (now < HiveBrain.INSTANCE.hibernationUntil) { e.discard(); return true; }
                    triggerAssaultWave(level, scout.targetPos, player);
                    e.discard(); return true;
                }
                return false;
            });
        }

        if (now % 10L == 0L) {
            AABB followBox = player.getBoundingBox().inflate(128.0);
            List<Mob> helpers = player.serverLevel().getEntitiesOfClass(Mob.class, followBox, m -> m.getTags().contains("spore_helper"));
            LivingEntity targetForHelpers = null;
            LivingEntity hurtBy = player.getLastHurtByMob();
            LivingEntity hurtMob = player.getLastHurtMob();
            // The player's attacker takes priority over the mob the player last hit; spore mobs
            // are never chosen.
            if (hurtBy != null && hurtBy.isAlive() && !HiveBrain.isSporeEntity(hurtBy)) targetForHelpers = hurtBy;
            else if (hurtMob != null && hurtMob.isAlive() && !HiveBrain.isSporeEntity(hurtMob)) targetForHelpers = hurtMob;

            for (Mob helper : helpers) {
                if (helper.getTags().contains("spore_peaceful_helper")) continue;
                // Enchanters and sacrificers never receive a target and only follow. Scouts and
                // peaceful helpers are skipped entirely.
                boolean isEnchanter = helper.getTags().contains("spore_enchanter") || helper.getTags().contains("spore_sacrificer");
                boolean isScout = helper.getTags().contains("spore_scout");
                if (isScout) continue;

                LivingEntity currentTarget = targetForHelpers;
                if (currentTarget == null && !isEnchanter) {
                    List<Mob> hostiles = player.serverLevel().getEntitiesOfClass(Mob.class, helper.getBoundingBox().inflate(16.0), m -> m.getTarget() == player && !HiveBrain.isSporeEntity(m));
                    if (!hostiles.isEmpty()) currentTarget = hostiles.get(0);
                }

                if (currentTarget != null && !isEnchanter) {
                    helper.setTarget(currentTarget);
                    mind.helperIdleTicks.put(helper.getUUID(), 0);
                } else {
                    if (helper.getTarget() != null) helper.setTarget(null);
                    // The counter advances by 10 to match the 10-tick pass, so 1200 means 60
                    // seconds without a target before dismissal.
                    int idle = mind.helperIdleTicks.getOrDefault(helper.getUUID(), 0) + 10;
                    mind.helperIdleTicks.put(helper.getUUID(), idle);
                    if (idle >= 1200) { dismissHelper(player, helper, mind); continue; }

                    double dx = helper.getX() - player.getX(), dz = helper.getZ() - player.getZ();
                    double horizDistSqr = dx * dx + dz * dz;
                    double triggerDist = HiveConfig.HELPER_FOLLOW_DISTANCE.get().doubleValue();
                    // With a follow distance of 10 this gives stop 4 and teleport 32; with 20 it
                    // gives 8 and 50. Between stop and trigger the helper is left alone, which
                    // avoids jitter.
                    double stopDist = Math.max(2.0, triggerDist * 0.4);
                    double teleportDist = Math.max(32.0, triggerDist * 2.5);

                    if (horizDistSqr > teleportDist * teleportDist) {
                        double tx = player.getX() + (ThreadLocalRandom.current().nextDouble() - 0.5) * 8.0;
                        double tz = player.getZ() + (ThreadLocalRandom.current().nextDouble() - 0.5) * 8.0;
                        int ty = player.serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) tx, (int) tz);
                        helper.teleportTo(tx, ty + 1, tz);
                        helper.getNavigation().stop();
                    } else if (horizDistSqr > triggerDist * triggerDist) {
                        helper.getNavigation().moveTo(player, 1.3);
                    } else if (horizDistSqr < stopDist * stopDist) {
                        helper.getNavigation().stop();
                        helper.setDeltaMovement(helper.getDeltaMovement().multiply(0.5, 1.0, 0.5));
                    }
                }
            }
        }

        // dismissHelper touches only helperIdleTicks, not the list being filtered. The entry is
        // dropped whether or not the mob still exists.
        mind.tempMinions.removeIf(minion -> {
            if (now >= minion.despawnTime) {
                Entity e = ((ServerLevel) player.level()).getEntity(minion.entityId);
                if (e != null && e.isAlive()) {
                    if (e instanceof Mob m) dismissHelper(player, m, mind);
                }
                return true;
            }
            return false;
        });

        if (now % 200L == 0L) {
            double affection = mind.affection.get();
            int t = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
            boolean isHibernating = now < HiveBrain.INSTANCE.hibernationUntil;
            if (!isHibernating) {
                boolean isMultiplayer = HiveConfig.ENABLE_MULTIPLAYER.get();
                ServerPlayer favoredPlayer = getFavoredPlayer(player.serverLevel());
                // Without multiplayer every player counts as favored; with it, only the favored
                // player does.
                boolean isFavored = !isMultiplayer || favoredPlayer != null && favoredPlayer.getUUID().equals(player.getUUID());
                if (isFavored) {
                    // If the threshold is 100 or lower this band is empty and only high-tier buffs
                    // apply.
                    if (affection >= 100.0 && affection < t) {
                        if (ThreadLocalRandom.current().nextDouble() < 0.3) applyRandomBuff(player, false);
                    } else if (affection >= t) {
                        applyRandomBuff(player, true);
                    }
                }
            }
            if (HiveConfig.AUTO_CREATE_PROTO.get()) {
                HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());
                if (!worldData.hasSpawnedInitialProto() || (worldData.getDeathCount() > 0 && worldData.isRespawnReady(now))) {
                    // Failures are swallowed so the tick goes on; the attempt repeats on the next
                    // 200-tick pass.
                    try { HiveBrain.INSTANCE.ensureProto(player.server); } catch (Exception ignored) {}
                }
            }
        }

        mind.tracking.updateAffection(mind.affection);

        if (HiveConfig.ENABLE_PLAYER_TRACKING.get()) {
            if (mind.lastHuntTick == -1000000L) mind.lastHuntTick = now;
            long huntCycle = HiveConfig.HUNTING_CYCLE_SECONDS.get() * 20L;
            if (now - mind.lastHuntTick >= huntCycle) {
                mind.lastHuntTick = now;
                addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, now, "【周期雷达追踪】你通过地下菌丝网络感知到了玩家的动向。如果想持续施压，请消耗养分派遣子体去空降追踪！", 5, false));
            }
        }

        if (HiveConfig.ENABLE_PLAYER_TRACKING.get()) {
            // The sample interval is never below 1 second. Affection checks still run on the
            // previous state if sampling throws.
            if (now - mind.lastTrackingSample >= Math.max(1, HiveConfig.TRACKING_SAMPLE_SECONDS.get()) * 20L) {
                mind.lastTrackingSample = now;
                try {
                    HiveBrain.BrainState brain = HiveBrain.INSTANCE.state(player);
                    mind.tracking.sample(player, now, new Vec3(brain.protoX, brain.protoY, brain.protoZ));
                } catch (Exception ignored) {}
                if (mind.tracking.getMovementState() == PlayerTrackingState.MovementState.RUNNING && HiveConfig.ENABLE_AFFECTION.get()) {
                    mind.affection.onRunningSample();
                    syncAffection(player, mind);
                }
                if (mind.tracking.isIgnoringHive(now) && HiveConfig.ENABLE_AFFECTION.get()) {
                    mind.affection.onIgnoringHive();
                    syncAffection(player, mind);
                }
                mind.tracking.updateAffection(mind.affection);
            }
        }

        // Only one AI request per player may be in flight.
        if (!HiveConfig.ENABLE_AI.get() || mind.aiRequestInFlight) return;

        if (!mind.pendingEvents.isEmpty()) {
            // Pending events take priority over ambient thoughts, with at least 100 ticks between
            // requests; returning here stops an ambient thought in the same tick.
            if (now - mind.lastApiTick < 100L) return;
            mind.lastApiTick = now;
            think(player, mind);
            return;
        }

        // Unprompted thoughts: always with active chat, otherwise only at high affection
        boolean activeChat = HiveConfig.ENABLE_ACTIVE_CHAT.get();
        double affection = mind.affection.get();
        if (activeChat || affection >= 82.0) {
            long cooldown; double chance;
            if (activeChat) { cooldown = 3600L; chance = 0.25; }
            else { cooldown = affection >= 95.0 ? 1200L : affection >= 90.0 ? 1800L : 2400L; chance = affection >= 95.0 ? 0.20 : affection >= 90.0 ? 0.13 : 0.07; }
            
            if (now - mind.lastAmbientThought < cooldown) return;
            // A failed roll still stamps the time, so each cooldown window gets exactly one roll.
            // For example, at affection 92 without active chat that is a 13% chance every 1800
            // ticks.
            if (ThreadLocalRandom.current().nextDouble() > chance) { mind.lastAmbientThought = now; return; }
            
            // This is stamped before the API throttle check, so a thought blocked by the throttle
            // waits a full cooldown.
            mind.lastAmbientThought = now;
            if (now - mind.lastApiTick < 100L) return;
            mind.lastApiTick = now;
            think(player, mind);
        }
    }

    private static void applyRandomBuff(ServerPlayer player, boolean highTier) {
        List<Holder<MobEffect>> pool = highTier ? List.of(MobEffects.DAMAGE_RESISTANCE, MobEffects.REGENERATION, MobEffects.WATER_BREATHING, MobEffects.NIGHT_VISION, MobEffects.MOVEMENT_SPEED, MobEffects.DIG_SPEED, MobEffects.DAMAGE_BOOST, MobEffects.ABSORPTION)
                : List.of(MobEffects.MOVEMENT_SPEED, MobEffects.DIG_SPEED, MobEffects.REGENERATION, MobEffects.NIGHT_VISION);
        Holder<MobEffect> chosen = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
        // This lasts 400 ticks, longer than the 200-tick pass, so the guaranteed high-tier buffs
        // overlap. High tier is level II.
        player.addEffect(new MobEffectInstance(chosen, 400, highTier ? 1 : 0, false, true, true));
    }
}
