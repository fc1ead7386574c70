package com.sx.sporeaimod;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    // A temporary helper mob and the game tick at which it should be removed.
    private static final class TempMinion { final UUID entityId; final long despawnTime; TempMinion(UUID entityId, long despawnTime) { this.entityId = entityId; this.despawnTime = despawnTime; } }

    /**
     * Handles every living death in a fixed order: the lethal rescue for a dying player, nutrient
     * points for ordinary mobs, Proto deaths, players killed by spores, and finally kills made by
     * a player. Several branches return early, so changing the order changes which later handlers
     * run.
     */
    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity deadEntity = event.getEntity();

        Entity killer = event.getSource().getEntity();
        if (deadEntity instanceof ServerPlayer player) {
            PlayerMind mind = getMind(player);
            boolean isMultiplayer = HiveConfig.ENABLE_MULTIPLAYER.get();
            ServerPlayer favoredPlayer = getFavoredPlayer(player.serverLevel());
            // With multiplayer disabled, every dying player qualifies. With it enabled, only the
            // player returned as favored does.
            boolean isFavored = !isMultiplayer || (favoredPlayer != null && favoredPlayer.getUUID().equals(player.getUUID()));

            if (mind.affection.get() >= HiveConfig.LETHAL_RESCUE_AFFECTION_THRESHOLD.get() && isFavored) {
                long now = player.serverLevel().getGameTime();
                // Converts minutes to ticks at 20 ticks per second, so 2.5 minutes gives 3000
                // ticks. Any fractional tick is truncated.
                long rescueCooldownTicks = (long) (HiveConfig.LETHAL_RESCUE_COOLDOWN_MINUTES.get() * 60.0 * 20.0);

                // A negative lastRescueTick means no rescue has happened yet. Otherwise the gap
                // must be strictly greater than the cooldown.
                if (mind.lastRescueTick < 0 || now - mind.lastRescueTick > rescueCooldownTicks) {
                    int rescueCost = HiveConfig.COST_LETHAL_RESCUE.get();
                    // If the points can't be paid, the death is not cancelled and the player dies
                    // normally. The return also skips the spore-kill death event further down, so
                    // only the despair event is queued.
                    if (!tryDeductPoints(player, rescueCost, true)) {
                        addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, now, "【绝望事件】：你的宿主受了致命伤濒临死亡！你发疯般地想要启动空间折跃/菌丝重塑去救他，但你的生命力（养分）已经被透支到了绝对极限，连一滴力量都挤不出来了！你只能眼睁睁看着他死去。请在对话中表现出极度的崩溃、无力感和自责！", 20, true));
                        scheduleImmediate(player, mind);
                        return;
                    }

                    // The cooldown is stamped only after the cost has been paid.
                    mind.lastRescueTick = now;
                    // Cancelling the event keeps the player alive. The code below restores health
                    // and applies effects.
                    event.setCanceled(true);

                    ChatFormatting[] sporeColors = {
                            ChatFormatting.DARK_RED,
                            ChatFormatting.RED,
                            ChatFormatting.DARK_PURPLE,
                            ChatFormatting.DARK_GREEN
                    };
                    ChatFormatting themeColor = sporeColors[ThreadLocalRandom.current().nextInt(sporeColors.length)];

                    if (HiveConfig.LETHAL_RESCUE_MODE.get() == HiveConfig.RescueMode.TOTEM) {
                        player.setHealth(1.0F);
                        // Clears existing effects first, so the rescue set replaces them instead
                        // of stacking with whatever was active before death.
                        player.removeAllEffects();
                        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 1, false, false, true));
                        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1, false, false, true));
                        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0, false, false, true));
                        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 60, 0, false, false, false));
                        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 3, false, false, false));

                        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
                        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 2.0F, 0.5F);
                        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS, 0.8F, 0.8F);
                        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.PLAYERS, 2.0F, 0.5F);

                        player.serverLevel().sendParticles(ParticleTypes.CRIMSON_SPORE, player.getX(), player.getY() + 1.0, player.getZ(), 200, 1.0, 1.0, 1.0, 0.1);
                        player.serverLevel().sendParticles(ParticleTypes.SOUL, player.getX(), player.getY() + 1.0, player.getZ(), 50, 0.5, 0.5, 0.5, 0.1);
                        player.serverLevel().sendParticles(ParticleTypes.DAMAGE_INDICATOR, player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.5, 0.5, 0.5, 0.2);

                        String[][] totemTexts = {
                                {"我不准你死！", "哪怕坠入深渊，你也只能属于我..."},
                                {"你无权死去！", "你的命，你的血肉...全都是我的私有物。"},
                                {"给我睁开眼！", "没有我的允许，死神也休想带走你。"},
                                {"【菌丝重塑】", "连这点伤都扛不住...真是个笨蛋...呼吸！"},
                                {"【基因重载】", "把命交给我...你不准闭上眼睛！"}
                        };
                        String[] selectedTotem = totemTexts[ThreadLocalRandom.current().nextInt(totemTexts.length)];

                        // The timing packet (fade in 5, stay 50, fade out 15 ticks) and the
                        // subtitle go out before the title, because the title packet is what makes
                        // the client show them.
                        player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 50, 15));
                        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(selectedTotem[1]).withStyle(themeColor, ChatFormatting.ITALIC)));
                        player.connection.send(new ClientboundSetTitleTextPacket(Component.literal(selectedTotem[0]).withStyle(themeColor, ChatFormatting.BOLD)));
                        player.connection.send(new Sporeai.TriggerAnimPayload());

                        addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, now, "【最高优先级警告】：你的宿主刚刚受到了致命伤害濒临死亡！！你消耗了巨量养分在他的体内触发了菌丝重塑（犹如不死图腾），将他从死亡边缘拉了回来。请在对话中表现出极度的后怕、心疼与疯狂的占有欲！", 20, true));

                    } else {
                        ServerLevel originalLevel = player.serverLevel();
                        originalLevel.playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.5F, 0.5F);
                        originalLevel.sendParticles(ParticleTypes.SONIC_BOOM, player.getX(), player.getY() + 1.0, player.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
                        originalLevel.sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY() + 1.0, player.getZ(), 200, 1.0, 1.0, 1.0, 0.5);
                        ServerLevel targetLevel = originalLevel; Vec3 safePos = player.position();

                        HiveConfig.TeleportDestination dest = HiveConfig.LETHAL_RESCUE_TELEPORT_DESTINATION.get();
                        if (dest == HiveConfig.TeleportDestination.PLAYER_SPAWN) {
                            // The respawn dimension may not be loaded, so the code falls back to
                            // the overworld.
                            targetLevel = player.getServer().getLevel(player.getRespawnDimension());
                            if (targetLevel == null) targetLevel = player.getServer().overworld();
                            BlockPos bedPos = player.getRespawnPosition();
                            if (bedPos != null) {
                                safePos = Vec3.atBottomCenterOf(bedPos);
                                int surfaceY = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bedPos.getX(), bedPos.getZ());
                                // Keeps the bed height but lifts the player to one above the
                                // heightmap surface when blocks lie above the bed.
                                safePos = new Vec3(safePos.x, Math.max(safePos.y, surfaceY + 1), safePos.z);
                            } else {
                                safePos = Vec3.atBottomCenterOf(targetLevel.getSharedSpawnPos());
                                int surfaceY = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)safePos.x, (int)safePos.z);
                                safePos = new Vec3(safePos.x, Math.max(safePos.y, surfaceY + 1), safePos.z);
                            }
                        } else {
                            // Both hive destinations always use the overworld, whatever dimension
                            // the player died in.
                            targetLevel = player.getServer().overworld();
                            Vec3 origin = HiveBrain.INSTANCE.getHiveOrigin(player);
                            if (dest == HiveConfig.TeleportDestination.HIVE_NEARBY) {
                                int r = HiveConfig.LETHAL_RESCUE_TELEPORT_RADIUS.get();
                                // Picks a point exactly on the circle of radius r around the hive
                                // origin. For example, with r = 16 and an angle of 0, x becomes
                                // origin.x + 16 and z stays origin.z.
                                double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
                                double rx = origin.x + Math.cos(angle) * r;
                                double rz = origin.z + Math.sin(angle) * r;

                                int surfaceY = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)rx, (int)rz);
                                // Clamps to two blocks above the minimum build height, in case the
                                // heightmap reports an empty column.
                                safePos = new Vec3(rx, Math.max(targetLevel.getMinBuildHeight() + 2, surfaceY + 1), rz);
                            } else {
                                int surfaceY = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int)origin.x, (int)origin.z);
                                // Jitters the position up to one block either way on x and z, and
                                // never places it below the origin's own y.
                                safePos = new Vec3(origin.x + (ThreadLocalRandom.current().nextDouble() - 0.5) * 2, Math.max(origin.y, surfaceY + 1), origin.z + (ThreadLocalRandom.current().nextDouble() - 0.5) * 2);
                            }
                        }

                        // A cross-dimension move needs the overload that takes the target level.
                        // The same-level overload only changes coordinates.
                        if (originalLevel != targetLevel) { player.teleportTo(targetLevel, safePos.x, safePos.y, safePos.z, player.getYRot(), player.getXRot()); }
                        else { player.teleportTo(safePos.x, safePos.y, safePos.z); }

                        // Raises health to at least 4 (two hearts) but never lowers it.
                        player.setHealth(Math.max(player.getHealth(), 4.0F));

                        player.removeAllEffects();
                        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 2400, 2, false, false, true));
                        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 2, false, false, true));
                        player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 100, 0, false, false, false));
                        player.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 160, 1, false, false, false));
                        player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 4, false, false, false));

                        targetLevel.playSound(null, BlockPos.containing(safePos), SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 1.0F, 0.5F);
                        targetLevel.playSound(null, BlockPos.containing(safePos), SoundEvents.WARDEN_HEARTBEAT, SoundSource.PLAYERS, 2.0F, 0.5F);

                        targetLevel.sendParticles(ParticleTypes.CRIMSON_SPORE, safePos.x, safePos.y + 1.0, safePos.z, 200, 1.0, 1.0, 1.0, 0.1);
                        targetLevel.sendParticles(ParticleTypes.REVERSE_PORTAL, safePos.x, safePos.y + 1.0, safePos.z, 100, 0.5, 0.5, 0.5, 0.2);

                        String[][] teleportTexts = {
                                {"【空间跃迁】", "我太累了...接下来交给你了..."},
                                {"【强行折跃】", "真是个不省心的家伙...让我睡一会..."},
                                {"【坐标改写】", "笨蛋...快逃...我要撑不住了..."},
                                {"【撕裂虚空】", "活下去...我耗尽的生命才有意义..."},
                                {"【空间剥离】", "哈啊...护好你自己...等我醒来..."}
                        };
                        String[] selectedTeleport = teleportTexts[ThreadLocalRandom.current().nextInt(teleportTexts.length)];
                        player.connection.send(new ClientboundSetTitlesAnimationPacket(10, 80, 20));
                        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(selectedTeleport[1]).withStyle(themeColor, ChatFormatting.ITALIC)));
                        player.connection.send(new ClientboundSetTitleTextPacket(Component.literal(selectedTeleport[0]).withStyle(themeColor, ChatFormatting.BOLD)));
                        EntityType<?> minionType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:braurei"));
                        if (minionType != null) {
                            Entity spawned = minionType.create(targetLevel);
                            if (spawned instanceof Mob minionMob) {
                                Vec3 lookVec = player.getLookAngle();
                                // Places the helper 2.5 blocks ahead of the player horizontally,
                                // in the direction the player is looking.
                                Vec3 buffPos = safePos.add(lookVec.x * 2.5, 0.0, lookVec.z * 2.5);
                                BlockPos buffBlockPos = BlockPos.containing(buffPos);
                                int buffY = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, buffBlockPos.getX(), buffBlockPos.getZ());
                                Vec3 finalBuffPos = new Vec3(buffPos.x, Math.max(targetLevel.getMinBuildHeight() + 2, buffY), buffPos.z);
                                // Turning the yaw by 180 degrees makes the helper face back toward
                                // the player.
                                minionMob.moveTo(finalBuffPos.x, finalBuffPos.y, finalBuffPos.z, player.getYRot() + 180F, 0.0F);
                                // Tags are added before addFreshEntity, so they are already
                                // present when the entity joins the level.
                                minionMob.addTag("spore_helper");
                                minionMob.addTag("spore_buffer");
                                makeDeliveryProp(minionMob);
                                minionMob.getLookControl().setLookAt(player, 360.0F, 360.0F);
                                targetLevel.addFreshEntity(minionMob);
                                spawnEmergeEffect(targetLevel, finalBuffPos, minionMob);
                                // The helper is scheduled for removal 120 ticks (6 seconds) after
                                // the rescue tick.
                                mind.tempMinions.add(new TempMinion(minionMob.getUUID(), now + 120L));
                                targetLevel.playSound(null, minionMob.blockPosition(), SoundEvents.WITCH_THROW, SoundSource.HOSTILE, 1.0F, 0.8F);
                                targetLevel.playSound(null, player.blockPosition(), SoundEvents.SPLASH_POTION_BREAK, SoundSource.PLAYERS, 1.0F, 1.0F);
                                targetLevel.sendParticles(ParticleTypes.DRAGON_BREATH, minionMob.getX(), minionMob.getEyeY(), minionMob.getZ(), 20, 0.2, 0.2, 0.2, 0.1);
                            }
                        }

                        // Hibernation minutes are converted to ticks the same way as the cooldown.
                        // The end tick is set in memory and also written to the world data held on
                        // the overworld.
                        long hibDuration = (long) (HiveConfig.HIBERNATION_MINUTES.get() * 60.0 * 20.0);
                        HiveBrain.INSTANCE.hibernationUntil = now + hibDuration;
                        HiveWorldData.get(targetLevel.getServer().overworld()).setHibernationUntil(HiveBrain.INSTANCE.hibernationUntil);
                        addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, now, "【最高优先级严重警告】：你的宿主濒死，你强行扭曲空间将他传送到了安全的地方！但这耗尽了你极大的生命力，导致你立刻进入了休眠期！在接下来的对话中，你必须极其疲惫、虚弱地告诉他你撑不住了，要陷入沉睡。", 20, true));
                    }
                    // Returning here stops a rescued player from also reaching the player-death
                    // handling below.
                    scheduleImmediate(player, mind);
                    return;
                }
            }
        }
        // Only non-player, non-spore deaths yield nutrients, at three per danger point, so danger
        // 2 gives 6. A player killer receives them as personal points, a spore killer adds them to
        // the hive's infection pool, and any other killer yields nothing.
        if (!(deadEntity instanceof ServerPlayer) && !HiveBrain.isSporeEntity(deadEntity)) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(deadEntity.getType()).toString();
            int baseNutrients = estimateNormalMobDanger(id) * 3;
            if (killer instanceof ServerPlayer sp) { HiveWorldData.get(sp.serverLevel().getServer().overworld()).addPlayerPoints(sp.getUUID(), baseNutrients); }
            else if (HiveBrain.isSporeEntity(killer)) { HiveBrain.INSTANCE.addInfectionPoints(baseNutrients); }
        }
        // Any spore:proto death returns here, tracked or not, so killing a Proto never reaches the
        // kill-affection code below.
        if (deadEntity instanceof Mob proto && proto.level() instanceof ServerLevel level) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(proto.getType());
            if (id != null && "spore:proto".equals(id.toString())) {
                HiveWorldData data = HiveWorldData.get(level.getServer().overworld());
                if (data.isTrackedProto(proto)) {
                    // The death is recorded before getLifeStatus is read, so the event text
                    // already counts this death.
                    long now = level.getGameTime(); data.onProtoDeath(now);
                    ServerPlayer nearest = findNearestPlayer(level, proto);
                    if (nearest != null) {
                        PlayerMind mind = getMind(nearest);
                        addPendingEvent(nearest, new HiveEvent(HiveEvent.Type.PROTO_DIED, now, "【最高优先级真实事件】原初心智的Proto被击败了。\n" + data.getLifeStatus(), 10, true));
                        rememberLongTerm(mind, "玩家曾经击败原初心智的一条Proto生命。" + data.getLifeStatus());
                        scheduleImmediate(nearest, mind);
                    }
                }
                return;
            }
        }
        // Player deaths end here. This includes players who were not rescued because of affection,
        // favor or cooldown.
        if (deadEntity instanceof ServerPlayer player) {
            if (killer != null && HiveBrain.isSporeEntity(killer)) { addPendingEvent(player, new HiveEvent(HiveEvent.Type.PLAYER_DIED, player.serverLevel().getGameTime(), "【真实战斗事实】玩家死了，死因是你的真菌子体。", 10, true)); }
            return;
        }
        // Everything after this point only counts kills made by a player.
        if (!(killer instanceof ServerPlayer player)) return;
        ResourceLocation deadId = BuiltInRegistries.ENTITY_TYPE.getKey(deadEntity.getType());
        if (deadId == null) return;
        String entityId = deadId.toString();
        PlayerMind mind = getMind(player);
        if (entityId.startsWith("spore:")) {
            boolean powerful = estimateSporeDanger(entityId) >= 4;
            // The spore kill is counted even when affection is disabled.
            mind.sporeKills++;
            if (HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onSporeKill(powerful);
                syncAffection(player, mind);
            }
            if (powerful) { addPendingEvent(player, new HiveEvent(HiveEvent.Type.PLAYER_KILLED_POWERFUL_SPORE, player.serverLevel().getGameTime(), "【真实战斗事实】玩家杀死了高阶子体：" + entityId, 8, true)); scheduleImmediate(player, mind); }
        } else {
            // An ordinary mob counts as dangerous for affection at danger 2 or higher.
            if (HiveConfig.ENABLE_AFFECTION.get()) { mind.affection.onMobKill(estimateNormalMobDanger(entityId) >= 2); syncAffection(player, mind); }
        }
    }
}
