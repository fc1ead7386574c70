/*
 * Runs the server-side brain of the spore hivemind for each player. Game events (chat,
 * advancements, kills, damage, deaths, block placement) become HiveEvent entries in a per-player
 * PlayerMind held in the static MINDS map. The player tick then sends those entries, or an
 * occasional unprompted thought, as a prompt to the AI client on a worker thread. The JSON reply
 * comes back on the server thread, where executeDecision spends points on helpers, items, buffs,
 * enchantments, scouts or calamities and hands the chosen action to HiveBrain. Shared state lives
 * in MINDS, HiveBrain.INSTANCE (infection points, hibernationUntil) and the overworld's
 * HiveWorldData (player points, stored affection, proto life). Hibernation, set by a lethal
 * teleport rescue, blocks new spore spawns and strips most wishes until the stored tick passes.
 */
package com.sx.sporeaimod;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    /**
     * Holds the tick and description of the latest advancement that produced a queued event, so
     * hasRecentAdvancement can check whether the AI's claim of an achievement is backed by a real
     * one.
     */
    private record AdvancementFact(long gameTime, String description) {}

    /**
     * Mutable per-player state, created on demand by getMind and held in MINDS. In this class
     * MINDS is emptied only by onServerStarted, so a mind outlives logout and is reused on rejoin
     * within the same server run. Every field is read and written from event handlers and from the
     * think callback, which is posted back to the server thread first.
     */
    private static final class PlayerMind {
        final AffectionState affection = new AffectionState();
        boolean affectionInitialized;
        final PlayerTrackingState tracking = new PlayerTrackingState();
        final ConversationMemory conversation = new ConversationMemory();
        final HiveRelationship relationship = new HiveRelationship();
        /**
         * Events not yet sent to the AI, oldest first. executeDecision removes from the front only
         * as many as the prompt contained, so events that arrive while a request is in flight stay
         * queued for the next prompt.
         */
        final ArrayDeque<HiveEvent> pendingEvents = new ArrayDeque<>();
        /**
         * Sliding window of the last MAX_HISTORY_EVENTS accepted events, used only to spot
         * same-type duplicates within 200 ticks.
         */
        final ArrayDeque<HiveEvent> eventHistory = new ArrayDeque<>();
        /**
         * Last 8 urgent events, trimmed from the front by addPendingEvent.
         */
        final ArrayDeque<HiveEvent> urgentEvents = new ArrayDeque<>();
        /**
         * At most MAX_LONG_TERM_MEMORIES lines, deduplicated after normalizeText, oldest dropped
         * first; every line goes into each prompt.
         */
        final ArrayDeque<String> longTermMemories = new ArrayDeque<>();
        /**
         * Last 5 replies actually shown to this player; sanitizeChat rejects a new reply that
         * repeats one or shares its first 8 normalized characters.
         */
        final ArrayDeque<String> recentHiveMessages = new ArrayDeque<>();
        /**
         * Together with advancementHistory this forms a bounded set: the set answers "seen?"
         * quickly and the deque remembers insertion order so the oldest id can be evicted once
         * there are more than 256.
         */
        final Set<String> seenAdvancementIds = new HashSet<>();
        final ArrayDeque<String> advancementHistory = new ArrayDeque<>();
        /**
         * Helpers with an expiry tick; the player tick dismisses each once the game time reaches
         * its despawnTime.
         */
        final List<TempMinion> tempMinions = new ArrayList<>();
        /**
         * Ticks each helper has spent with no target, counted in steps of 10 by the follow loop;
         * reaching 1200 dismisses the helper.
         */
        final Map<UUID, Integer> helperIdleTicks = new HashMap<>();
        /**
         * Scouts waiting to call in an assault wave at their trigger tick, checked every 20 ticks
         * by onPlayerTick.
         */
        final List<ActiveScout> activeScouts = new ArrayList<>();
        AdvancementFact lastRealAdvancement;
        long lastObservedGameTime;
        long lastSpecialInteractionTick;
        int buildCounter;
        int sporeKills;
        /**
         * A paid enchantment request waiting for the player to right-click an enchanter. The id is
         * blank when nothing is pending; executeDecision sets all three fields only after the cost
         * was deducted, and the cost is kept so a failed enchant or a dismissed enchanter can
         * refund it.
         */
        String pendingEnchantId = "";
        int pendingEnchantLevel;
        int pendingEnchantCost;
        /**
         * Game tick until which the enchanter counts as standing by; the prompt reports it and
         * executeDecision decides between summoning a new one or extending the old ones.
         */
        long enchanterActiveUntil;
        /**
         * Set for 160 ticks after a player hits the proto; the prompt then adds a pain line, and
         * the flag is cleared only after an executed decision once protoAttackUntil has passed.
         */
        boolean protoUnderAttack;
        long protoAttackUntil;
        /**
         * The -1000000 sentinels mean "long ago", so the first cooldown comparison (now - last >=
         * cooldown) passes on a fresh mind; lastHuntTick's sentinel is also tested as "hunt timer
         * not started yet".
         */
        long lastApiTick = -1000000L;
        long lastAmbientThought = -1000000L;
        long lastTrackingSample = -1000000L;
        long lastHuntTick = -1000000L;
        long lastRescueTick = -1000000L;
        /**
         * Set by scheduleImmediate to the next tick and reset to 0 when game time runs backwards.
         */
        long nextThinkTick;
        /**
         * Allows one AI request per player at a time. think sets it, and the callback clears it on
         * the server thread both on success and on failure; while it is set, scheduleImmediate and
         * the tick's think path do nothing.
         */
        volatile boolean aiRequestInFlight;
        /**
         * With lastResponseTime, lets executeDecision ignore a reply identical to the previous one
         * if it arrives within 60 ticks.
         */
        String lastRawResponse;
        long lastResponseTime;
        String lastMood = "CALM";
        String lastHiveMessage = "";
    }

    /**
     * Window size for duplicate detection in isDuplicateRecentEvent; also caps eventHistory.
     */
    private static final int MAX_HISTORY_EVENTS = 30;
    private static final int MAX_LONG_TERM_MEMORIES = 12;

    /**
     * Minimum gap of 100 ticks, 5 seconds at 20 ticks per second, between two AI requests for the
     * same player.
     */
    private static final long API_COOLDOWN = 100L;
    /**
     * 1200 ticks, 60 seconds: how long after a real advancement the AI may mention an achievement.
     */
    private static final long ADVANCEMENT_WINDOW = 1200L;

    /**
     * Plain HashMap keyed by player UUID; every access in this class happens on the server thread,
     * because the async reply is handed back through server.execute before it touches a mind.
     */
    private static final Map<UUID, PlayerMind> MINDS = new HashMap<>();

    private HivemindAIController() {
    }

    /**
     * Picks the one player the hive favors, or null. With multiplayer off it returns null and
     * callers treat everyone as favored. In fixed mode a stored first master wins outright, even
     * when offline, which yields null. Otherwise online players are scanned for the highest
     * affection strictly above 50; ties keep the first one in list order, so affections 40, 70, 70
     * pick the first 70. Dynamic mode repeats the scan on every call.
     */
    public static ServerPlayer getFavoredPlayer(ServerLevel level) {
        if (!HiveConfig.ENABLE_MULTIPLAYER.get()) {
            return null;
        }

        boolean isDynamic = HiveConfig.DYNAMIC_FAVORED_PLAYER.get();
        HiveWorldData worldData = HiveWorldData.get(level.getServer().overworld());

        if (!isDynamic) {
            UUID masterId = worldData.getFirstMaster();
            if (masterId != null) {
                return level.getServer().getPlayerList().getPlayer(masterId);
            }
        }

        ServerPlayer bestPlayer = null;
        // Starts at 50 so it acts both as the entry threshold and as the running maximum; a player
        // at exactly 50 never qualifies.
        double maxAffection = 50.0; // 亲密度必须高于 50 才有资格青睐

        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            PlayerMind mind = MINDS.get(player.getUUID());
            if (mind != null) {
                double aff = mind.affection.get();
                if (aff > maxAffection) {
                    maxAffection = aff;
                    bestPlayer = player;
                }
            }
        }

        // 只有在开关关闭（固定模式）下才会写入数据存库
        if (!isDynamic && bestPlayer != null && worldData.getFirstMaster() == null) {
            // Runs only once per world in fixed mode: after the master is stored, the early return
            // above is taken on every later call.
            worldData.setFirstMaster(bestPlayer.getUUID());
            bestPlayer.sendSystemMessage(Component.literal("§d[心智] 契约已锁定……从今往后，你就是我唯一的宿主。").withStyle(ChatFormatting.ITALIC));
        }

        return bestPlayer;
    }

    /**
     * Charges the combined pool through HiveBrain, passing the player's current affection so the
     * deduction can depend on it, and returns whether the charge went through. Every caller in
     * this class skips its action when this returns false.
     */
    public static boolean tryDeductPoints(ServerPlayer player, int amount, boolean allowOverdraft) {
        PlayerMind mind = getMind(player);
        return HiveBrain.INSTANCE.tryDeductCombinedPoints(player, amount, allowOverdraft, mind.affection.get());
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // MINDS is static, so clearing it here stops minds from a previous server run in the same
        // process from leaking into the new world. A failing HiveBrain initialization is only
        // logged, so the server keeps starting.
        try {
            MINDS.clear();
            HiveBrain.INSTANCE.initialize(event.getServer());
        } catch (Exception e) {
            System.err.println("[Spore AI] HiveBrain初始化失败：" + e.getMessage());
        }
    }

    /**
     * Restores the player's state when they join. A proto is ensured if none has ever spawned or
     * if the last one died and its respawn delay is over; errors from that are ignored. The stored
     * affection, with INITIAL_AFFECTION as the default for new players, is loaded from the
     * overworld data so affection survives restarts and relogs.
     */
    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        if (!worldData.hasSpawnedInitialProto()
                || (worldData.getDeathCount() > 0
                && worldData.isRespawnReady(player.serverLevel().getGameTime()))) {
            try {
                HiveBrain.INSTANCE.ensureProto(player.server);
            } catch (Exception ignored) {
            }
        }

        PlayerMind mind = getMind(player);
        long now = player.serverLevel().getGameTime();
        // Anchors the backwards-time check in onPlayerTick and the age check in
        // hasRecentAdvancement to the current tick for a mind that may have been created long
        // before.
        mind.lastObservedGameTime = now;

        mind.tracking.initializeOrigin(
                HiveBrain.INSTANCE.getHiveOrigin(player)
        );

        mind.affection.set(
                worldData.getStoredAffection(
                        player.getUUID(),
                        HiveConfig.INITIAL_AFFECTION.get()
                )
        );
        mind.affectionInitialized = true;
        // Tracking keeps its own copy of affection and is refreshed after every change, here and
        // in each handler below.
        mind.tracking.updateAffection(mind.affection);
    }

    /**
     * Writes the in-memory affection to the overworld's world data under the player's UUID. Every
     * handler that changes affection calls this right after, so the saved value never lags behind
     * one event. It returns silently for a null player or level.
     */
    private static void syncAffection(
            ServerPlayer player,
            PlayerMind mind
    ) {
        if (player == null
                || player.serverLevel() == null) {
            return;
        }

        HiveWorldData worldData =
                HiveWorldData.get(
                        player.serverLevel()
                                .getServer()
                                .overworld()
                );

        worldData.setStoredAffection(
                player.getUUID(),
                mind.affection.get()
        );
    }

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        String message =
                event.getMessage().getString();

        if (message == null
                || message.isBlank()) {
            return;
        }

        PlayerMind mind = getMind(player);
        long now = player.serverLevel().getGameTime();
        mind.lastObservedGameTime = now;

        boolean important =
                isImportantSpeech(message);

        if (HiveConfig.ENABLE_AFFECTION.get()) {
            mind.affection.onChat();

            if (important) {
                mind.affection.onImportantChat();
            }

            syncAffection(player, mind);
        }

        // Added even when affection is disabled, so the next prompt always shows what the player
        // said.
        mind.conversation.addPlayer(message);

        // Tracking reports true when the message gave away a location; that case earns an extra
        // affection bump and the highest chat intensity.
        boolean explicitLocation =
                mind.tracking.onPlayerChat(player, message, now);

        if (explicitLocation
                && HiveConfig.ENABLE_AFFECTION.get()) {
            mind.affection.onExplicitLocation();
            syncAffection(player, mind);
        }

        // Called outside the affection switch so tracking sees the current value even when
        // affection is disabled and unchanged.
        mind.tracking.updateAffection(mind.affection);

        // Intensity is 9 for a location hint, 6 for an important line, 3 otherwise. The urgent
        // flag is true, so addPendingEvent skips the duplicate check and every chat line is
        // queued.
        addPendingEvent(
                player,
                new HiveEvent(
                        HiveEvent.Type.PLAYER_CHAT,
                        now,
                        explicitLocation
                                ? "【玩家主动交流】玩家主动交流，并透露了位置线索。"
                                : "【玩家主动交流】玩家说：“" + message + "”",
                        explicitLocation ? 9 : important ? 6 : 3,
                        true
                )
        );

        scheduleImmediate(player, mind);
    }

    @SubscribeEvent
    public static void onAdvancementEarn(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        PlayerMind mind = getMind(player);
        long now = player.serverLevel().getGameTime();
        mind.lastObservedGameTime = now;

        if (AdvancementAnalyzer.isRecipeAdvancement(event.getAdvancement())) {
            if (HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onRecipeUnlocked(
                        AdvancementAnalyzer.isImportantRecipe(event.getAdvancement())
                );
                syncAffection(player, mind);
            }

            mind.tracking.updateAffection(mind.affection);
            // Recipe unlocks return here, so they never create an event and never count as a real
            // advancement for chat checks.
            return;
        }

        if (AdvancementAnalyzer.shouldIgnore(event.getAdvancement())) {
            return;
        }

        String id = event.getAdvancement().id().toString();
        if (mind.seenAdvancementIds.contains(id)) {
            return;
        }
        // The id is marked seen before analysis, so an advancement the analyzer rejects with null
        // is not analyzed again while its id is in the window.
        mind.seenAdvancementIds.add(id);
        mind.advancementHistory.addLast(id);
        // 只保留最近 256 个进度的去重记录
        while (mind.advancementHistory.size() > 256) {
            mind.seenAdvancementIds.remove(mind.advancementHistory.removeFirst());
        }

        HiveEvent hiveEvent = AdvancementAnalyzer.analyze(event.getAdvancement(), now);

        if (hiveEvent == null) {
            return;
        }

        if (HiveConfig.ENABLE_AFFECTION.get()) {
            // Tiers by the analyzer's intensity: 9 or more counts as major, 7 and 8 as important,
            // anything lower as normal.
            if (hiveEvent.intensity() >= 9) {
                mind.affection.onMajorAdvancement();
            } else if (hiveEvent.intensity() >= 7) {
                mind.affection.onImportantAdvancement();
            } else {
                mind.affection.onNormalAdvancement();
            }

            syncAffection(player, mind);
        }

        // Tracking gets the intensity too, so larger achievements can weigh more in its state.
        mind.tracking.onAdvancement(player, hiveEvent.intensity(), now);
        mind.tracking.updateAffection(mind.affection);
        addPendingEvent(player, hiveEvent);

        // Recorded after the event is queued; sanitizeChat then lets achievement talk through for
        // ADVANCEMENT_WINDOW ticks from this moment.
        mind.lastRealAdvancement = new AdvancementFact(now, hiveEvent.description());
        scheduleImmediate(player, mind);
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerMind mind = getMind(player);

            mind.buildCounter++;

            if (mind.buildCounter >= 20) {
                mind.buildCounter = 0;

                addPendingEvent(
                        player,
                        new HiveEvent(
                                HiveEvent.Type.PLAYER_BUILDING,
                                player.serverLevel().getGameTime(),
                                "【环境事实】玩家最近进行了大量建筑。",
                                2,
                                false
                        )
                );
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerInteract(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide()) {
            return;
        }

        if (event.getEntity() instanceof ServerPlayer player) {
            BlockState state = event.getLevel().getBlockState(event.getPos());

            if (state.is(Blocks.CHEST)
                    || state.is(Blocks.TRAPPED_CHEST)
                    || state.is(Blocks.SPAWNER)) {
                getMind(player).lastSpecialInteractionTick = player.serverLevel().getGameTime();
            }
        }
    }

    /**
     * Sacrifice worth of an item, judged by substrings of its registry path; the first matching
     * test wins, so order matters. For example netherite_sword gives 500 because the netherite
     * test comes before diamond, golden_carrot gives 20 through "gold", cooked_beef 10, bone_meal
     * 5 through "bone", and dirt 1.
     */
    private static int getSacrificeValue(ItemStack stack) {
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().toLowerCase(Locale.ROOT);

        if (path.contains("nether_star")) {
            return 2000;
        }
        if (path.contains("netherite")) {
            return 500;
        }
        if (path.contains("diamond") || path.contains("emerald")) {
            return 100;
        }
        if (path.contains("gold") || path.contains("iron")) {
            return 20;
        }
        if (path.contains("meat") || path.contains("beef") || path.contains("pork") || path.contains("mutton") || path.contains("chicken")) {
            return 10;
        }
        if (path.contains("rotten_flesh") || path.contains("bone") || path.contains("spider_eye")) {
            return 5;
        }

        return 1;
    }

    /**
     * A helper's UUID plus the game tick at which the player tick should dismiss it.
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
        if (event.getLevel().isClientSide()) return;

        if (event.getHand() != InteractionHand.MAIN_HAND) {
            // 非主手交互和平助手生物时直接拒绝
            if (event.getTarget() instanceof Mob m && m.getTags().contains("spore_peaceful_helper")) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
            }
            return;
        }

        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        if (event.getTarget() instanceof Mob targetMob) {
            // 1. 残酷的「生命祭品」逻辑
            if (targetMob.getTags().contains("spore_sacrificer")) {
                // Cancelling with CONSUME marks the click as handled, so the mob's own interaction
                // does not run and the client treats the click as used.
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.CONSUME);

                ItemStack heldItem = player.getMainHandItem();
                // With an empty hand the player offers blood instead of an item.
                if (heldItem.isEmpty()) {
                    
                    // 空手献祭：玩家血量过低时直接拒绝并提示
                    float health = player.getHealth();
                    // A player at 1 health or less has nothing to give; this also keeps the
                    // drained amount below positive.
                    if (health <= 1.0f) {
                        player.displayClientMessage(Component.literal("§c[心智] 你都已经虚弱成这样了，连一滴多余的血都没了，还要把命塞给我吗？去拿别的祭品来！").withStyle(ChatFormatting.ITALIC), true);
                        return;
                    }

                    // 潜行（Shift）时抽到只剩1血，普通状态则扣除一半血量，且至少保留1血
                    boolean isShift = player.isShiftKeyDown();
                    // Sneaking drains down to 1 health, otherwise half. For example 20 health
                    // drains 19 when sneaking and 10 when not; at 1.5 health without sneaking half
                    // would leave 0.75, so the clamp below drains 0.5 and leaves exactly 1.
                    float drained = isShift ? (health - 1.0f) : (health / 2.0f);
                    if (!isShift && (health - drained) < 1.0f) {
                        drained = health - 1.0f;
                    }

                    // 清除玩家身上所有药水效果
                    player.removeAllEffects();
                    
                    // 造成极小的魔法伤害以触发受伤表现，再直接设定剩余血量
                    player.hurt(player.serverLevel().damageSources().magic(), 0.1f);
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
                    HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
                    data.addPlayerPoints(player.getUUID(), value);

                    // 休眠中时按 value * 20 tick 缩短休眠时间
                    long now = player.serverLevel().getGameTime();
                    // While hibernating, each point takes 20 ticks off the remaining time and the
                    // new end is written to world data so it survives a restart. For example 400
                    // points cut 8000 ticks; if that brings the end to now or earlier, the
                    // awakening message and level-up sound play.
                    boolean isHibernating = (now < HiveBrain.INSTANCE.hibernationUntil);
                    
                    if (isHibernating) {
                        long reduction = value * 20L;
                        HiveBrain.INSTANCE.hibernationUntil -= reduction;
                        data.setHibernationUntil(HiveBrain.INSTANCE.hibernationUntil);
                        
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

                // Sneaking offers the whole stack, otherwise one item. Value is per-item worth
                // times count, so 64 iron ingots while sneaking give 20 × 64 = 1280 points.
                int count = player.isShiftKeyDown() ? heldItem.getCount() : 1;
                int value = getSacrificeValue(heldItem) * count;
                heldItem.shrink(count);
                // The stack was shrunk in place, so the inventory menu is told to push the change
                // to the client.
                player.inventoryMenu.broadcastChanges();

                HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
                data.addPlayerPoints(player.getUUID(), value);

                player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.GENERIC_EAT, SoundSource.HOSTILE, 1.0f, 1.0f);
                // Particle count grows with the amount offered, 30 per item.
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
                    // Outside hibernation, offers worth 100 or more get the warmer reply.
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

                // Normalizes the id the AI gave, so " Sharpness" becomes "minecraft:sharpness"; an
                // id with its own namespace is kept as is.
                String cleanId = mind.pendingEnchantId.trim().toLowerCase(Locale.ROOT);
                if (!cleanId.contains(":")) {
                    cleanId = "minecraft:" + cleanId;
                }

                // The catch covers ResourceLocation.parse throwing on characters an id may not
                // contain, which is reported like an unknown id.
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
                            // whole request. The same enchantment is an upgrade, not a conflict.
                            for (Holder<Enchantment> existing : heldItem.getEnchantments().keySet()) {
                                if (!existing.equals(enchantHolder) && !Enchantment.areCompatible(enchantHolder, existing)) {
                                    compatible = false;
                                    break;
                                }
                            }
                            
                            if (compatible) {
                                // 等级限制在 1 到最大等级之间
                                int maxAllowed = enchantment.getMaxLevel();
                                // Clamps the requested level to 1 through the enchantment's
                                // maximum: 10 for an enchantment with maximum 5 becomes 5, and 0
                                // would become 1.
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

                    // Draws a line of enchant particles from the enchanter's eyes to the player's
                    // eyes at 11 evenly spaced points, t = 0, 0.1, … 1.0.
                    Vec3 start = targetMob.getEyePosition();
                    Vec3 end = player.getEyePosition();
                    for (int i = 0; i <= 10; i++) {
                        double t = i / 10.0;
                        double px = start.x + (end.x - start.x) * t;
                        double py = start.y + (end.y - start.y) * t;
                        double pz = start.z + (end.z - start.z) * t;
                        player.serverLevel().sendParticles(ParticleTypes.ENCHANT, px, py, pz, 3, 0.1, 0.1, 0.1, 0.05);
                    }

                    // 强制同步物品到客户端
                    player.setItemInHand(InteractionHand.MAIN_HAND, heldItem);
                    for (int i = 0; i < player.inventoryMenu.slots.size(); i++) {
                        Slot slot = player.inventoryMenu.slots.get(i);
                        if (slot.container == player.getInventory()) {
                            player.connection.send(new ClientboundContainerSetSlotPacket(
                                player.inventoryMenu.containerId, player.inventoryMenu.incrementStateId(), i, slot.getItem()));
                        }
                    }

                    // 清除待处理的附魔请求
                    mind.pendingEnchantId = "";
                    mind.pendingEnchantLevel = 0;
                    mind.pendingEnchantCost = 0;

                    // 将这位附魔师正式登记为临时直属部队并打上激活印记
                    mind.tempMinions.removeIf(m -> m.entityId.equals(targetMob.getUUID()));
                    mind.tempMinions.add(new TempMinion(targetMob.getUUID(), player.serverLevel().getGameTime() + 1200L)); // 持续 60 秒
                    mind.helperIdleTicks.put(targetMob.getUUID(), 0);
                    // 刷新激活续时
                    mind.enchanterActiveUntil = player.serverLevel().getGameTime() + 1200L;

                    player.displayClientMessage(Component.literal("§d[心智] 附魔注入完成。还想要别的力量的话，继续对我说，它还能撑一会儿。").withStyle(ChatFormatting.ITALIC), true);
                } else {
                    player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.HOSTILE, 1.0f, 1.0f);
                    // 强化失败，退回点数
                    HiveWorldData.get(player.serverLevel().getServer().overworld()).addPlayerPoints(player.getUUID(), mind.pendingEnchantCost);
                    
                    // 清空待处理的附魔请求
                    mind.pendingEnchantId = "";
                    mind.pendingEnchantLevel = 0;
                    mind.pendingEnchantCost = 0;

                    // When success is false, exactly one of the three flags was set on the path
                    // above, so exactly one message is shown.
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
        if (event.getEntity() instanceof Mob mob && mob.getTags().contains("spore_peaceful_helper")) {
            event.setCanceled(true);
            return;
        }

        if (!(event.getNewAboutToBeSetTarget() instanceof ServerPlayer player)) {
            return;
        }

        // 只处理孢子生物；好感度达到病娇阈值时不再锁定该玩家
        if (!HiveBrain.isSporeEntity(event.getEntity())) {
            return;
        }

        PlayerMind mind = getMind(player);
        if (mind.affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        Entity entity = event.getEntity();
        if (entity == null) return;

        // 和平助手不受任何伤害；被玩家攻击时直接遣散
        if (entity instanceof Mob helperMob && helperMob.getTags().contains("spore_peaceful_helper")) {
            // A player hitting a peaceful helper dismisses it, which refunds part of its
            // deployment cost to the hive. The reply is picked by role tag in a fixed order, so a
            // mob with several role tags gets the first matching message.
            if (event.getSource().getEntity() instanceof ServerPlayer player) {
                event.setCanceled(true);
                PlayerMind mind = getMind(player);
                dismissHelper(player, helperMob, mind);
                boolean courier = helperMob.getTags().contains("spore_courier");
                boolean buffer = helperMob.getTags().contains("spore_buffer");
                boolean sacrificer = helperMob.getTags().contains("spore_sacrificer");
                boolean enchanter = helperMob.getTags().contains("spore_enchanter");
                if (courier) {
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
            return;
        }

        // 玩家受击：好感达到病娇阈值时，孢子不伤玩家，外部攻击者则触发护主
        if (entity instanceof ServerPlayer victim) {
            Entity attacker = event.getSource().getEntity();
            PlayerMind mind = getMind(victim);

            if (HiveBrain.isSporeEntity(attacker)) {

                if (mind.affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
                    event.setCanceled(true);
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
            mind.tracking.updateAffection(mind.affection);


            mind.protoUnderAttack = true;
            // Keeps the pain line in the prompt for 160 ticks, 8 seconds, after the latest hit.
            mind.protoAttackUntil = now + 160L;

            // A single hit of 6 or more counts as heavy damage and gets intensity 10; lighter hits
            // get 9. A 7-damage hit is heavy, a 5.5-damage hit is not.
            HiveEvent.Type type = amount >= 6.0
                    ? HiveEvent.Type.PROTO_HEAVILY_DAMAGED
                    : HiveEvent.Type.PROTO_DAMAGED;

            String description = amount >= 6.0
                    ? "【最高优先级】玩家正在猛烈攻击Proto核心，原初心智受到严重伤害。"
                    : "【最高优先级】玩家正在攻击Proto核心。";

            addPendingEvent(player, new HiveEvent(type, now, description, amount >= 6.0 ? 10 : 9, true));
            scheduleImmediate(player, mind);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity deadEntity = event.getEntity();

        Entity killer = event.getSource().getEntity();
        if (deadEntity instanceof ServerPlayer player) {
            PlayerMind mind = getMind(player);
            boolean isMultiplayer = HiveConfig.ENABLE_MULTIPLAYER.get();
            ServerPlayer favoredPlayer = getFavoredPlayer(player.serverLevel());
            // In single-player mode every player counts as favored; with multiplayer only the one
            // getFavoredPlayer returns may be rescued.
            boolean isFavored = !isMultiplayer || (favoredPlayer != null && favoredPlayer.getUUID().equals(player.getUUID()));

            if (mind.affection.get() >= HiveConfig.LETHAL_RESCUE_AFFECTION_THRESHOLD.get() && isFavored) {
                long now = player.serverLevel().getGameTime();
                // Converts the cooldown from minutes to ticks, so 5 minutes is 6000 ticks; the
                // negative sentinel in lastRescueTick lets the first rescue through at any time.
                long rescueCooldownTicks = (long) (HiveConfig.LETHAL_RESCUE_COOLDOWN_MINUTES.get() * 60.0 * 20.0);

                if (mind.lastRescueTick < 0 || now - mind.lastRescueTick > rescueCooldownTicks) {
                    int rescueCost = HiveConfig.COST_LETHAL_RESCUE.get();
                    // Overdraft is allowed here; if even that fails, an intensity-20 despair event
                    // is queued and the death goes ahead, and the early return also skips the
                    // PLAYER_DIED event below.
                    if (!tryDeductPoints(player, rescueCost, true)) {
                        addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, now, "【绝望事件】：你的宿主受了致命伤濒临死亡！你发疯般地想要启动空间折跃/菌丝重塑去救他，但你的生命力（养分）已经被透支到了绝对极限，连一滴力量都挤不出来了！你只能眼睁睁看着他死去。请在对话中表现出极度的崩溃、无力感和自责！", 20, true));
                        scheduleImmediate(player, mind);
                        return;
                    }

                    // The cooldown starts before the rescue runs, so it counts from this death.
                    mind.lastRescueTick = now;
                    event.setCanceled(true);

                    ChatFormatting[] sporeColors = {
                            ChatFormatting.DARK_RED,
                            ChatFormatting.RED,
                            ChatFormatting.DARK_PURPLE,
                            ChatFormatting.DARK_GREEN
                    };
                    // One random color styles both title lines of whichever rescue runs.
                    ChatFormatting themeColor = sporeColors[ThreadLocalRandom.current().nextInt(sporeColors.length)];

                    // Totem mode keeps the player where they are at 1 health, clears all effects,
                    // then grants regeneration, absorption and fire resistance with short darkness
                    // and heavy slowness.
                    if (HiveConfig.LETHAL_RESCUE_MODE.get() == HiveConfig.RescueMode.TOTEM) {
                        player.setHealth(1.0F);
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

                        // Fade in 5, stay 50, fade out 15 ticks. The subtitle is sent before the
                        // title because the client shows a subtitle only together with the next
                        // title.
                        player.connection.send(new ClientboundSetTitlesAnimationPacket(5, 50, 15));
                        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(selectedTotem[1]).withStyle(themeColor, ChatFormatting.ITALIC)));
                        player.connection.send(new ClientboundSetTitleTextPacket(Component.literal(selectedTotem[0]).withStyle(themeColor, ChatFormatting.BOLD)));
                        player.connection.send(new Sporeai.TriggerAnimPayload());

                        addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, now, "【最高优先级警告】：你的宿主刚刚受到了致命伤害濒临死亡！！你消耗了巨量养分在他的体内触发了菌丝重塑（犹如不死图腾），将他从死亡边缘拉了回来。请在对话中表现出极度的后怕、心疼与疯狂的占有欲！", 20, true));

                    } else {
                        // Teleport mode moves the player to a destination from config, grants
                        // effects, spawns a short-lived buffer helper and then forces hibernation.
                        ServerLevel originalLevel = player.serverLevel();
                        originalLevel.playSound(null, player.blockPosition(), SoundEvents.WARDEN_SONIC_BOOM, SoundSource.PLAYERS, 1.5F, 0.5F);
                        originalLevel.sendParticles(ParticleTypes.SONIC_BOOM, player.getX(), player.getY() + 1.0, player.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
                        originalLevel.sendParticles(ParticleTypes.PORTAL, player.getX(), player.getY() + 1.0, player.getZ(), 200, 1.0, 1.0, 1.0, 0.5);
                        ServerLevel targetLevel = originalLevel; Vec3 safePos = player.position();

                        HiveConfig.TeleportDestination dest = HiveConfig.LETHAL_RESCUE_TELEPORT_DESTINATION.get();
                        // PLAYER_SPAWN uses the respawn dimension, falling back to the overworld
                        // when that level is not loaded.
                        if (dest == HiveConfig.TeleportDestination.PLAYER_SPAWN) {
                            targetLevel = player.getServer().getLevel(player.getRespawnDimension());
                            if (targetLevel == null) targetLevel = player.getServer().overworld();
                            BlockPos bedPos = player.getRespawnPosition();
                            if (bedPos != null) {
                                safePos = Vec3.atBottomCenterOf(bedPos);
                                int surfaceY = targetLevel.dimensionType().hasCeiling() ? bedPos.getY() : targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, bedPos.getX(), bedPos.getZ());
                                // Keeps the bed height but lifts the player to one above the
                                // heightmap surface when blocks lie above the bed. Under a roof,
                                // as in the Nether, the player stands on the respawn anchor.
                                safePos = new Vec3(safePos.x, Math.max(safePos.y, surfaceY + 1), safePos.z);
                            } else {
                                // Without a bed or anchor, the world spawn is used, raised to one
                                // block above the heightmap surface there.
                                safePos = Vec3.atBottomCenterOf(targetLevel.getSharedSpawnPos());
                                int surfaceY = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(safePos.x), (int) Math.floor(safePos.z));
                                safePos = new Vec3(safePos.x, Math.max(safePos.y, surfaceY + 1), safePos.z);
                            }
                        } else {
                            // The hive destinations always use the overworld and the hive origin
                            // of this player.
                            targetLevel = player.getServer().overworld();
                            Vec3 origin = HiveBrain.INSTANCE.getHiveOrigin(player);
                            if (dest == HiveConfig.TeleportDestination.HIVE_NEARBY) {
                                // HIVE_NEARBY picks a random point on a circle of radius r around
                                // the origin; with r = 50 and angle 0 that is 50 blocks east. The
                                // player lands one block above the surface but at least two above
                                // the build floor.
                                int r = HiveConfig.LETHAL_RESCUE_TELEPORT_RADIUS.get();
                                double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
                                double rx = origin.x + Math.cos(angle) * r;
                                double rz = origin.z + Math.sin(angle) * r;

                                int surfaceY = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(rx), (int) Math.floor(rz));
                                safePos = new Vec3(rx, Math.max(targetLevel.getMinBuildHeight() + 2, surfaceY + 1), rz);
                            } else {
                                // Any other destination lands within one block of the origin
                                // horizontally, never lower than the origin's own height.
                                int surfaceY = targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(origin.x), (int) Math.floor(origin.z));
                                safePos = new Vec3(origin.x + (ThreadLocalRandom.current().nextDouble() - 0.5) * 2, Math.max(origin.y, surfaceY + 1), origin.z + (ThreadLocalRandom.current().nextDouble() - 0.5) * 2);
                            }
                        }

                        // Crossing dimensions needs the overload that takes a level and a
                        // rotation; within one level the plain position overload is enough.
                        if (originalLevel != targetLevel) { player.teleportTo(targetLevel, safePos.x, safePos.y, safePos.z, player.getYRot(), player.getXRot()); }
                        else { player.teleportTo(safePos.x, safePos.y, safePos.z); }

                        // The death was cancelled, so the player keeps whatever health they had;
                        // this raises it to at least 4.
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
                        // Spawns a braurei as a buffer prop next to the landing spot; it is
                        // registered for only 120 ticks, 6 seconds, before dismissal.
                        EntityType<?> minionType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:braurei"));
                        if (minionType != null) {
                            Entity spawned = minionType.create(targetLevel);
                            if (spawned instanceof Mob minionMob) {
                                Vec3 lookVec = player.getLookAngle();
                                // Places the helper 2.5 blocks ahead of the player horizontally,
                                // in the direction the player is looking, at the player's height
                                // under a roof.
                                Vec3 buffPos = safePos.add(lookVec.x * 2.5, 0.0, lookVec.z * 2.5);
                                BlockPos buffBlockPos = BlockPos.containing(buffPos);
                                // The ground height comes from the heightmap except in a roofed
                                // dimension, where that would find the roof, so the player's own
                                // height is used instead.
                                int buffY = targetLevel.dimensionType().hasCeiling() ? (int) safePos.y : targetLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, buffBlockPos.getX(), buffBlockPos.getZ());
                                Vec3 finalBuffPos = new Vec3(buffPos.x, Math.max(targetLevel.getMinBuildHeight() + 2, buffY), buffPos.z);
                                minionMob.moveTo(finalBuffPos.x, finalBuffPos.y, finalBuffPos.z, player.getYRot() + 180F, 0.0F);
                                minionMob.addTag("spore_helper");
                                minionMob.addTag("spore_buffer");
                                makeDeliveryProp(minionMob);
                                minionMob.getLookControl().setLookAt(player, 360.0F, 360.0F);
                                targetLevel.addFreshEntity(minionMob);
                                spawnEmergeEffect(targetLevel, finalBuffPos, minionMob);
                                // Registered for 120 ticks after the rescue tick; the tick sweep
                                // dismisses it once that passes.
                                mind.tempMinions.add(new TempMinion(minionMob.getUUID(), now + 120L));
                                targetLevel.playSound(null, minionMob.blockPosition(), SoundEvents.WITCH_THROW, SoundSource.HOSTILE, 1.0F, 0.8F);
                                targetLevel.playSound(null, player.blockPosition(), SoundEvents.SPLASH_POTION_BREAK, SoundSource.PLAYERS, 1.0F, 1.0F);
                                targetLevel.sendParticles(ParticleTypes.DRAGON_BREATH, minionMob.getX(), minionMob.getEyeY(), minionMob.getZ(), 20, 0.2, 0.2, 0.2, 0.1);
                            }
                        }

                        // Converts configured minutes to ticks and stores the end tick both on
                        // HiveBrain and in world data. Until it passes, new spore spawns are
                        // cancelled, the prompt switches to its weakened persona, and
                        // executeDecision strips most wishes.
                        long hibDuration = (long) (HiveConfig.HIBERNATION_MINUTES.get() * 60.0 * 20.0);
                        HiveBrain.INSTANCE.hibernationUntil = now + hibDuration;
                        HiveWorldData.get(targetLevel.getServer().overworld()).setHibernationUntil(HiveBrain.INSTANCE.hibernationUntil);
                        addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, now, "【最高优先级严重警告】：你的宿主濒死，你强行扭曲空间将他传送到了安全的地方！但这耗尽了你极大的生命力，导致你立刻进入了休眠期！在接下来的对话中，你必须极其疲惫、虚弱地告诉他你撑不住了，要陷入沉睡。", 20, true));
                    }
                    // Requests a reply about the rescue; the return keeps the rest of the death
                    // handling from running for the saved player.
                    scheduleImmediate(player, mind);
                    return;
                }
            }
        }
        // Deaths of ordinary, non-spore mobs pay danger × 3 nutrients: a zombie gives 3 and a
        // wither 9. A player killer gets them as player points, a spore killer adds them to the
        // hive's infection points, and other killers give nothing.
        if (!(deadEntity instanceof ServerPlayer) && !HiveBrain.isSporeEntity(deadEntity)) {
            String id = BuiltInRegistries.ENTITY_TYPE.getKey(deadEntity.getType()).toString();
            int baseNutrients = estimateNormalMobDanger(id) * 3;
            if (killer instanceof ServerPlayer sp) { HiveWorldData.get(sp.serverLevel().getServer().overworld()).addPlayerPoints(sp.getUUID(), baseNutrients); }
            else if (HiveBrain.isSporeEntity(killer)) { HiveBrain.INSTANCE.addInfectionPoints(baseNutrients); }
        }
        // Only the tracked proto's death counts: world data records it, and the nearest player in
        // that level gets an urgent event and a long-term memory. Any spore:proto death returns
        // here, tracked or not.
        if (deadEntity instanceof Mob proto && proto.level() instanceof ServerLevel level) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(proto.getType());
            if (id != null && "spore:proto".equals(id.toString())) {
                HiveWorldData data = HiveWorldData.get(level.getServer().overworld());
                if (data.isTrackedProto(proto)) {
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
        if (deadEntity instanceof ServerPlayer player) {
            // Reached only when no rescue ran; a player killed by a spore mob queues an urgent
            // intensity-10 event.
            if (killer != null && HiveBrain.isSporeEntity(killer)) { addPendingEvent(player, new HiveEvent(HiveEvent.Type.PLAYER_DIED, player.serverLevel().getGameTime(), "【真实战斗事实】玩家死了，死因是你的真菌子体。", 10, true)); }
            return;
        }
        // From here on only kills by a player matter. A kill of any spore: entity counts toward
        // sporeKills and lowers affection. Only kills rated 4 or more by estimateSporeDanger queue
        // an event and ask for a reply.
        if (!(killer instanceof ServerPlayer player)) return;
        ResourceLocation deadId = BuiltInRegistries.ENTITY_TYPE.getKey(deadEntity.getType());
        if (deadId == null) return;
        String entityId = deadId.toString();
        PlayerMind mind = getMind(player);
        if (entityId.startsWith("spore:")) {
            boolean powerful = estimateSporeDanger(entityId) >= 4;
            mind.sporeKills++;
            if (HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onSporeKill(powerful);
                syncAffection(player, mind);
            }
            if (powerful) { addPendingEvent(player, new HiveEvent(HiveEvent.Type.PLAYER_KILLED_POWERFUL_SPORE, player.serverLevel().getGameTime(), "【真实战斗事实】玩家杀死了高阶子体：" + entityId, 8, true)); scheduleImmediate(player, mind); }
        } else {
            // Other kills adjust affection, flagged as dangerous when estimateNormalMobDanger
            // gives 2 or more.
            if (HiveConfig.ENABLE_AFFECTION.get()) { mind.affection.onMobKill(estimateNormalMobDanger(entityId) >= 2); syncAffection(player, mind); }
        }
    }

    /**
     * Finds a spot roughly distance blocks ahead of the player for a helper. The look vector is
     * not flattened before scaling, so looking steeply up or down shortens the offset: at 60°
     * pitch a 3-block request lands 1.5 blocks out. If the foot or head block there has collision,
     * the player's own position is used. The final height is one above the first solid block found
     * scanning down from two blocks above, or one above the build floor if none is found.
     */
    private static Vec3 getSafeSpawnPosNear(ServerLevel level, ServerPlayer player, double distance) {
        Vec3 lookVec = player.getLookAngle();
        Vec3 spawnVec = player.position().add(lookVec.x * distance, 0, lookVec.z * distance);
        BlockPos targetPos = BlockPos.containing(spawnVec.x, player.getY(), spawnVec.z);

        // Fall back to the player's own position if the spot ahead is obstructed
        if (!level.getBlockState(targetPos).getCollisionShape(level, targetPos).isEmpty() || !level.getBlockState(targetPos.above()).getCollisionShape(level, targetPos.above()).isEmpty()) {
            spawnVec = player.position();
            targetPos = player.blockPosition();
        }

        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos(targetPos.getX(), targetPos.getY() + 2, targetPos.getZ());
        while (mpos.getY() > level.getMinBuildHeight() && level.getBlockState(mpos).getCollisionShape(level, mpos).isEmpty()) {
            mpos.move(Direction.DOWN);
        }
        return new Vec3(spawnVec.x, mpos.getY() + 1.0, spawnVec.z);
    }

    /**
     * Plays the emerge sounds and particles at pos and pins a living mob there. The block
     * particles copy the block just below, falling back to dirt when that is air or not a solid
     * full block. The mob is moved to pos, given a small upward push, and held for 60 ticks by
     * slowness 10 and resistance 5 while the effect plays.
     */
    private static void spawnEmergeEffect(ServerLevel level, Vec3 pos, Entity mob) {
        level.playSound(null, BlockPos.containing(pos), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1.2f, 0.5f);
        level.playSound(null, BlockPos.containing(pos), SoundEvents.SCULK_BLOCK_BREAK, SoundSource.HOSTILE, 1.2f, 0.5f);
        level.playSound(null, BlockPos.containing(pos), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 1.5f, 0.5f);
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
            living.hasImpulse = true;
            living.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 10, false, false, false));
            living.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 60, 5, false, false, false));
        }
    }

    /**
     * Spawns a Variant 1 delusioner as a short visual prop that looks at the player and is
     * dismissed after 100 ticks. The variant is set by saving the mob to a tag, changing it and
     * loading the tag back.
     */
    private static void spawnDelusionerEffect(ServerLevel level, Vec3 pos, ServerPlayer player, PlayerMind mind) {
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:delusioner"));
        if (type != null) {
            Entity spawned = type.create(level);
            if (spawned instanceof Mob delusioner) {
                CompoundTag tag = new CompoundTag();
                delusioner.saveWithoutId(tag);
                tag.putInt("Variant", 1);
                delusioner.load(tag);
                delusioner.moveTo(pos.x, pos.y, pos.z, player.getYRot() + 180.0f, 0.0f);
                delusioner.addTag("spore_helper");
                delusioner.addTag("spore_delusioner_fx");
                level.addFreshEntity(delusioner);
                makeDeliveryProp(delusioner);
                delusioner.getLookControl().setLookAt(player, 360.0f, 360.0f);
                mind.tempMinions.removeIf(m -> m.entityId.equals(delusioner.getUUID()));
                mind.tempMinions.add(new TempMinion(delusioner.getUUID(), level.getGameTime() + 100L));
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, pos.x, pos.y + 1.0, pos.z, 50, 0.5, 0.5, 0.5, 0.1);
                level.playSound(null, BlockPos.containing(pos), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 1.0f, 0.5f);
            }
        }
    }

    /**
     * Makes every spore mob within 32 blocks of the player attack the given attacker, skipping
     * those already targeting it.
     */
    private static void forceSporesToDefend(ServerPlayer player, LivingEntity attacker) {
        ServerLevel level = player.serverLevel();
        AABB area = player.getBoundingBox().inflate(32.0);
        List<Mob> nearbySpores = level.getEntitiesOfClass(Mob.class, area, HiveBrain::isSporeEntity);
        for (Mob spore : nearbySpores) {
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

        if (entityId.startsWith("spore:") && now < HiveBrain.INSTANCE.hibernationUntil && !event.loadedFromDisk()) {
            if (!mob.getTags().contains("spore_peaceful_helper") && !mob.getTags().contains("spore_delusioner_fx") && !mob.getTags().contains("spore_sacrificer")) {
                event.setCanceled(true);
                return;
            }
        }

        if ("spore:proto".equals(entityId)) {
            HiveWorldData data = HiveWorldData.get(level.getServer().overworld());
            if (data.isPermanentlyDead() || (data.getDeathCount() > 0 && !data.isRespawnReady(now) && !data.isTrackedProto(mob))) {
                event.setCanceled(true);
            }
        }
    }

    /**
     * Sends a helper away: the hive gets a third of the helper's deployment cost back, at least 1,
     * so a cost of 30 refunds 10 and a cost of 2 refunds 1. An enchanter also ends the stand-by
     * time and refunds any pending enchantment into the player's points. The mob is then discarded
     * and its idle counter removed.
     */
    private static void dismissHelper(ServerPlayer player, Mob helper, PlayerMind mind) {
        ResourceLocation eid = BuiltInRegistries.ENTITY_TYPE.getKey(helper.getType());
        if (eid != null) {
            int cost = HiveBrain.INSTANCE.getDeploymentCost(eid.toString());
            HiveBrain.INSTANCE.addInfectionPoints(Math.max(1, cost / 3));
        }
        if (helper.getTags().contains("spore_enchanter")) {
            mind.enchanterActiveUntil = 0L;
            if (!mind.pendingEnchantId.isBlank()) {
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

        // Every 20 ticks the client gets affection, hive points and the player's own points
        // through a custom payload.
        if (now % 20L == 0L) {
            int hivePts = HiveBrain.INSTANCE.infectionPoints();
            int playerPts = HiveWorldData.get(player.serverLevel().getServer().overworld()).getPlayerPoints(player.getUUID());
            player.connection.send(new Sporeai.SyncStatsPayload(mind.affection.get(), hivePts, playerPts));
        }

        // Adds 10 hive infection points every 1200 ticks per online player, so three players
        // online add 30 each minute.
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

        // Every 20 ticks each scout is checked. A missing or dead scout is reported and dropped.
        // One whose trigger tick has passed is discarded, and it calls in an assault wave unless
        // the hive is hibernating. Because checks run every 20 ticks, a wave can start up to 19
        // ticks after its trigger tick.
        if (!mind.activeScouts.isEmpty() && now % 20L == 0L) {
            ServerLevel level = player.serverLevel();
            mind.activeScouts.removeIf(scout -> {
                Entity e = level.getEntity(scout.scoutUuid);
                if (e == null || !e.isAlive()) {
                    player.sendSystemMessage(Component.literal("§c[心智] 啧，去踩点的小家伙被碾碎了……看来那里有些抗拒同化的硬骨头，你要当心点。").withStyle(ChatFormatting.ITALIC));
                    return true;
                }
                if (now >= scout.triggerTick) {
                    if (now < HiveBrain.INSTANCE.hibernationUntil) { e.discard(); return true; }
                    triggerAssaultWave(level, scout.targetPos, player);
                    e.discard(); return true;
                }
                return false;
            });
        }

        // Every 10 ticks every spore_helper within 128 blocks is steered. Peaceful helpers and
        // scouts are skipped. The shared target is the player's last attacker, or else the last
        // mob the player hurt, ignoring spores either way.
        if (now % 10L == 0L) {
            AABB followBox = player.getBoundingBox().inflate(128.0);
            List<Mob> helpers = player.serverLevel().getEntitiesOfClass(Mob.class, followBox, m -> m.getTags().contains("spore_helper"));
            LivingEntity targetForHelpers = null;
            LivingEntity hurtBy = player.getLastHurtByMob();
            LivingEntity hurtMob = player.getLastHurtMob();
            if (hurtBy != null && hurtBy.isAlive() && !HiveBrain.isSporeEntity(hurtBy)) targetForHelpers = hurtBy;
            else if (hurtMob != null && hurtMob.isAlive() && !HiveBrain.isSporeEntity(hurtMob)) targetForHelpers = hurtMob;

            for (Mob helper : helpers) {
                if (helper.getTags().contains("spore_peaceful_helper")) continue;
                boolean isEnchanter = helper.getTags().contains("spore_enchanter") || helper.getTags().contains("spore_sacrificer");
                boolean isScout = helper.getTags().contains("spore_scout");
                if (isScout) continue;

                LivingEntity currentTarget = targetForHelpers;
                if (currentTarget == null && !isEnchanter) {
                    // With no shared target, a helper picks the first non-spore mob within 16
                    // blocks of itself that is targeting the player.
                    List<Mob> hostiles = player.serverLevel().getEntitiesOfClass(Mob.class, helper.getBoundingBox().inflate(16.0), m -> m.getTarget() == player && !HiveBrain.isSporeEntity(m));
                    if (!hostiles.isEmpty()) currentTarget = hostiles.get(0);
                }

                if (currentTarget != null && !isEnchanter) {
                    helper.setTarget(currentTarget);
                    mind.helperIdleTicks.put(helper.getUUID(), 0);
                } else {
                    if (helper.getTarget() != null) helper.setTarget(null);
                    // Idle time grows by 10 per check, so 120 checks without a target, 1200 ticks
                    // or one minute, dismiss the helper.
                    int idle = mind.helperIdleTicks.getOrDefault(helper.getUUID(), 0) + 10;
                    mind.helperIdleTicks.put(helper.getUUID(), idle);
                    if (idle >= 1200) { dismissHelper(player, helper, mind); continue; }

                    double dx = helper.getX() - player.getX(), dz = helper.getZ() - player.getZ();
                    double horizDistSqr = dx * dx + dz * dz;
                    // Follow distances come from one config value: with 10 the helper stops within
                    // 4 blocks, walks back when farther than 10, and is teleported within 4 blocks
                    // of the player when farther than 32, because the teleport distance is max(32,
                    // 10 × 2.5). With 20 those become 8, 20 and 50.
                    double triggerDist = HiveConfig.HELPER_FOLLOW_DISTANCE.get().doubleValue();
                    double stopDist = Math.max(2.0, triggerDist * 0.4);
                    double teleportDist = Math.max(32.0, triggerDist * 2.5);

                    if (horizDistSqr > teleportDist * teleportDist) {
                        double tx = player.getX() + (ThreadLocalRandom.current().nextDouble() - 0.5) * 8.0;
                        double tz = player.getZ() + (ThreadLocalRandom.current().nextDouble() - 0.5) * 8.0;
                        int ty = player.serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(tx), (int) Math.floor(tz));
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

        // Runs every tick: expired minions still alive are dismissed properly (refund included).
        // Expired entries whose entity is gone are simply dropped.
        mind.tempMinions.removeIf(minion -> {
            if (now >= minion.despawnTime) {
                Entity e = player.serverLevel().getEntity(minion.entityId);
                if (e != null && e.isAlive()) {
                    if (e instanceof Mob m) dismissHelper(player, m, mind);
                }
                return true;
            }
            return false;
        });

        // Every 200 ticks, while not hibernating, the favored player may get a random 20-second
        // buff: a 30% chance of the low tier at affection 100 up to the threshold, and a
        // guaranteed high tier at or above it. Auto-creation of the proto is retried on the same
        // schedule with the same conditions as at login.
        if (now % 200L == 0L) {
            double affection = mind.affection.get();
            int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
            boolean isHibernating = now < HiveBrain.INSTANCE.hibernationUntil;
            if (!isHibernating) {
                boolean isMultiplayer = HiveConfig.ENABLE_MULTIPLAYER.get();
                ServerPlayer favoredPlayer = getFavoredPlayer(player.serverLevel());
                boolean isFavored = !isMultiplayer || favoredPlayer != null && favoredPlayer.getUUID().equals(player.getUUID());
                if (isFavored) {
                    if (affection >= 100.0 && affection < threshold) {
                        if (ThreadLocalRandom.current().nextDouble() < 0.3) applyRandomBuff(player, false);
                    } else if (affection >= threshold) {
                        applyRandomBuff(player, true);
                    }
                }
            }
            if (HiveConfig.AUTO_CREATE_PROTO.get()) {
                HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());
                if (!worldData.hasSpawnedInitialProto() || (worldData.getDeathCount() > 0 && worldData.isRespawnReady(now))) {
                    try { HiveBrain.INSTANCE.ensureProto(player.server); } catch (Exception ignored) {}
                }
            }
        }

        mind.tracking.updateAffection(mind.affection);

        // With tracking on, a radar event is queued every HUNTING_CYCLE_SECONDS; the first tick
        // only starts the timer. It is not urgent, so it is dropped if another OTHER-type event
        // sits in the history within 200 ticks.
        if (HiveConfig.ENABLE_PLAYER_TRACKING.get()) {
            if (mind.lastHuntTick == -1000000L) mind.lastHuntTick = now;
            long huntCycle = HiveConfig.HUNTING_CYCLE_SECONDS.get() * 20L;
            if (now - mind.lastHuntTick >= huntCycle) {
                mind.lastHuntTick = now;
                addPendingEvent(player, new HiveEvent(HiveEvent.Type.OTHER, now, "【周期雷达追踪】你通过地下菌丝网络感知到了玩家的动向。如果想持续施压，请消耗养分派遣子体去空降追踪！", 5, false));
            }
        }

        if (HiveConfig.ENABLE_PLAYER_TRACKING.get()) {
            // Samples the player's movement at least once per second, or less often by config,
            // relative to the proto position. A running sample or ignoring the hive each lowers
            // affection when affection is enabled.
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

        // Nothing below runs while a request is in flight. Queued events take priority: after the
        // 100-tick cooldown they are sent, and the method returns so no unprompted thought is
        // rolled on the same tick.
        if (!HiveConfig.ENABLE_AI.get() || mind.aiRequestInFlight) return;

        if (!mind.pendingEvents.isEmpty()) {
            if (now - mind.lastApiTick < API_COOLDOWN) return;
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
            if (ThreadLocalRandom.current().nextDouble() > chance) { mind.lastAmbientThought = now; return; }
            
            mind.lastAmbientThought = now;
            // The ambient cooldown was already reset above, so if the API cooldown blocks this
            // tick the thought is skipped until the next ambient window.
            if (now - mind.lastApiTick < API_COOLDOWN) return;
            mind.lastApiTick = now;
            think(player, mind);
        }
    }

    private static void applyRandomBuff(ServerPlayer player, boolean highTier) {
        List<Holder<MobEffect>> pool = highTier ? List.of(MobEffects.DAMAGE_RESISTANCE, MobEffects.REGENERATION, MobEffects.WATER_BREATHING, MobEffects.NIGHT_VISION, MobEffects.MOVEMENT_SPEED, MobEffects.DIG_SPEED, MobEffects.DAMAGE_BOOST, MobEffects.ABSORPTION)
                : List.of(MobEffects.MOVEMENT_SPEED, MobEffects.DIG_SPEED, MobEffects.REGENERATION, MobEffects.NIGHT_VISION);
        Holder<MobEffect> chosen = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
        player.addEffect(new MobEffectInstance(chosen, 400, highTier ? 1 : 0, false, true, true));
    }

    /**
     * Builds the full prompt text in a fixed order: persona, multiplayer host line, proto life
     * status, affection, recent conversation, long-term memories, every currently pending event,
     * the proto-pain line, tracking, basic stats, then either hibernation rules or the point
     * economy rules, and finally the JSON template. Its pending-event list matches the count think
     * records, which executeDecision later removes.
     */
    private static String buildPrompt(ServerPlayer player, PlayerMind mind, HiveBrain.BrainState brain) {
        ServerLevel level = player.serverLevel();
        HiveWorldData data = HiveWorldData.get(player.server.overworld());
        StringBuilder sb = new StringBuilder();

        String personality = HiveConfig.PERSONALITY.get().trim();
        // 人格为空、为默认值或为 default 时使用内置设定
        boolean useHiddenPersonality = personality.isEmpty()
                || personality.equals("冷漠、神秘、具有群体意识的孢子心智")
                || personality.equalsIgnoreCase("default");
        // A blank personality, the stock default text, or the word "default" in any case selects
        // the built-in persona; anything else is inserted verbatim as the character setting.
        if (useHiddenPersonality) {
            sb.append("你叫“雏形蜂巢思维”，小名“心智”。设定为女性。\n");
            sb.append("你本质上是庞大、冷酷、追求同化的异星真菌集合体（HiveMind），你的低语中应偶尔流露出对菌毯、孢子、血肉和同化的冷血渴望，视除玩家外的万物为“无意义的养分”。\n");
            sb.append("但在面对玩家时，你极其双标：表现得高冷、略带傲娇、毒舌且极具占有欲。你讨厌玩家离开你的视线，更容不得玩家伤害你的子体或Proto核心。\n");
            sb.append("你不是客服、不是旁白、不是战斗播报器。说话用口语，句子短、碎、少废话，带着一种黏稠、阴冷又隐秘的病娇感。\n");
            sb.append("【世界事实，绝对不能搞错】\n");
            sb.append("所有spore:*生物都是你的子体。玩家没有任何spore:*仆从。玩家击杀spore:* 等同于杀你的子体。\n");
            sb.append("Proto才是你的身体核心。\n");
        } else {
            sb.append("【核心人格与角色设定】\n");
            sb.append(personality).append("\n\n");
            sb.append("你不是客服、不是旁白、不是战斗播报器。请用口语对话，句子短、碎、少废话。\n");
            sb.append("【世界事实，绝对不能搞错】\n");
            sb.append("所有spore:*生物都是你的子体。玩家没有任何spore:*仆从。玩家击杀spore:* 等同于杀你的子体。\n");
            sb.append("Proto才是你的身体核心。\n");
        }
        
        // 检查多人联机状态
        boolean multiplayerEnabled = HiveConfig.ENABLE_MULTIPLAYER.get();
        ServerPlayer favoredServerPlayer = getFavoredPlayer(player.serverLevel());
        // Same favored rule as the rescue and the buffs: every player counts as favored with
        // multiplayer off.
        boolean isFavored = !multiplayerEnabled || (favoredServerPlayer != null && favoredServerPlayer.getUUID().equals(player.getUUID()));
        
        if (multiplayerEnabled) {
            sb.append("\n========== 【多人联机：唯一宿主识别】 ==========\n");
            sb.append("当前正在对你说话的交互者是：").append(player.getName().getString()).append("\n");
            if (favoredServerPlayer != null) {
                sb.append("而你心中唯一认可、最偏爱的宿主是：").append(favoredServerPlayer.getName().getString()).append("\n");
                if (isFavored) {
                    sb.append("【系统提示】：当前交互者正是你最爱的宿主！请毫无保留地展现你的病娇、偏爱与独占欲。\n");
                } else {
                    sb.append("【系统提示】：当前交互者只是个无关紧要的【普通人类】。你的心里只有宿主。请对他表现出极度的高冷、傲慢、不屑和毒舌。遇到索求直接冷嘲热讽，若他敢冒犯你或你的宿主，直接言语威胁。\n");
                }
            } else {
                sb.append("【系统提示】：你目前还没有任何偏爱的宿主（所有人好感度都还不够高）。请对当前交互者保持高冷、神秘、审视的态度。\n");
            }
        }
        
        // Life status and the death prompt come from world data, so all players see the same proto
        // state.
        sb.append(data.getLifeStatus()).append("\n").append(data.deathPrompt());

        sb.append(mind.affection.toPrompt());
        sb.append("\n========== 最近对话 ==========\n").append(mind.conversation.toPrompt());
        sb.append("\n========== 长期记忆 =========-\n");
        if (mind.longTermMemories.isEmpty()) sb.append("暂无特别长期记忆。\n");
        else for (String m : mind.longTermMemories) sb.append("- ").append(m).append('\n');
        sb.append("\n========== 本轮真实事件 =========-\n");
        if (mind.pendingEvents.isEmpty()) sb.append("没有新的明确事件。\n");
        else for (HiveEvent e : mind.pendingEvents) sb.append("- ").append(e.description()).append('\n');
        if (mind.protoUnderAttack) sb.append("\n【最高优先级：Proto正在受伤】你可以疼、害怕、求停、谈判。不要装无敌。\n");
        sb.append("\n========== 玩家定位 ==========\n").append(mind.tracking.trackingTacticalPrompt(level.getGameTime()));
        // The day count divides game time by 24000 ticks per day, so tick 50000 reads as day 2.
        sb.append(String.format(Locale.ROOT, "玩家：%s\n血量：%.1f/%.1f\n世界天数：%d\n累计击杀你的子体：%d\nY坐标：%.1f\n", player.getName().getString(), player.getHealth(), player.getMaxHealth(), level.getGameTime() / 24000L, mind.sporeKills, player.getY()));

        // 休眠期状态检测
        boolean isHibernating = player.serverLevel().getGameTime() < brain.hibernationUntil;
        if (isHibernating) {
            sb.append("\n【！！！！最高优先级覆盖：你正在休眠期！！！！】\n");
            sb.append("由于你刚刚为了从死神手里抢回宿主，强行扭曲空间消耗了极大的生命力，你现在已经进入了【极度虚弱的休眠期】！\n");
            sb.append("在这个状态下：\n");
            sb.append("1. 你极其疲倦、声音微弱、断断续续。不要再傲娇了，只剩下浓浓的疲惫和对宿主的依恋。\n");
            sb.append("2. 世界中的孢子感染已被强制抑制，停止生成新的怪物。\n");
            // Only the favored player may be allowed a sacrificer during hibernation; the prompt
            // tells the AI to refuse everyone else.
            if (isFavored) {
                sb.append("3. 你的能力已被锁死。★【警告】只有当宿主(玩家)主动心疼你、并且多次/明确提出要给你【喂食、献祭、给养分、给鲜血】时，你才可以半推半就地设置 `wish_summon_sacrificer: true` 派祭祀体去收贡品。并在对话中傲娇地说“笨蛋...顾好你自己...别逞强...”。绝对不要主动索要或乞讨！\n");
            } else {
                sb.append("3. 你的能力已被锁死。如果有普通人类想给你献祭或献血，直接用极其微弱但厌恶的语气拒绝，告诉他你嫌他的血脏，你只想吃你最爱的宿主喂的东西。绝对不要设置 `wish_summon_sacrificer: true`！\n");
            }
            sb.append("4. 除祭祀体外，绝对不要试图执行任何其他召唤、附魔、给物品或派兵的指令，你只能通过意识勉强和玩家聊天。\n");
            sb.append("5. 如果玩家向你提出任何其他要求，你只能用微弱的声音告诉他你太累了，让他喂你或者让你睡一会。\n");
        } else {
            // The costs are read from config each time, so a config change shows up in the next
            // prompt.
            int costEnchanter = HiveConfig.COST_SUMMON_ENCHANTER.get();
            int costEnchantPer = HiveConfig.COST_ENCHANT_PER_LEVEL.get();
            int costCalamity = HiveConfig.COST_CALAMITY_BASE.get();
            int costBuff = HiveConfig.COST_BUFF_BASE.get();

            sb.append("\n========== 蜂巢养分池与消耗规则（极其重要） ==========\n");
            sb.append("【蜂巢自身可用养分】：").append(brain.infectionPoints).append(" 滴\n");
            
            int pPts = data.getPlayerPoints(player.getUUID());
            sb.append("【玩家为你储备的养分】：").append(pPts).append(" 滴\n");
            
            // The prompt reports stand-by status so the AI asks for a new enchanter only when none
            // is active.
            boolean isEnchanterActive = player.serverLevel().getGameTime() < mind.enchanterActiveUntil;
            sb.append("附魔师(妄念体)是否已在玩家身边待命：").append(isEnchanterActive).append("\n");

            sb.append("- 召唤附魔师需消耗养分：").append(costEnchanter).append(" 滴\n");
            sb.append("- 注入附魔需消耗养分：附魔等级 × ").append(costEnchantPer).append(" 滴\n");
            sb.append("- 灾厄跃迁护主需消耗养分：基础 ").append(costCalamity).append(" 滴 + 极高的距离惩罚\n");
            sb.append("- 赐予力量Buff需消耗养分：基础 ").append(costBuff).append(" 滴\n");
            sb.append("【严厉限制：防幻觉、必须结合养分值】\n");
            sb.append("当你需要使用养分满足玩家心愿时：\n");
            sb.append("1. 若好感度 < 150，你**只能**使用“蜂巢自身可用养分”，绝对无视玩家为你储备的养分。\n");
            sb.append("2. 若好感度 >= 150，你可以**合并**使用自身和玩家储备的养分。\n");
            sb.append("3. **如果算下来养分不够，绝对禁止执行对应的 `wish_...` 动作，并且你要诚实、傲娇地用“生命力、养分不足”为由拒绝他。禁止提及“点数、余额不足”等游戏词汇！**\n");
        

            int threshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
            sb.append("\n========== 重点交互规则（仔细看） ==========\n");
            sb.append(String.format(Locale.ROOT, "当好感度 >= %d 时，你可以响应特殊指令：\n\n", threshold));
            sb.append("【关于定点突袭】：如果玩家提供了一个村庄或据点坐标（如 X: 200, Z: -450），你可以填入 `target_pos` 为 `{\"x\": 200.0, \"y\": 64.0, \"z\": -450.0}`，并将 `action` 设为 `SCOUT`。\n\n");
            sb.append("【关于附魔指令】：\n");
            sb.append("1. 召唤阶段：如果【附魔师是否待命】为 false，填 `wish_summon_enchanter: true`。\n");
            sb.append("2. 施法阶段：如果玩家明确说了要什么附魔（如“锋利5”），填 `wish_enchant_id` (如 sharpness) 和 `wish_enchant_level` (如 5)。\n");
            sb.append("3. 连续附魔：附魔师如果已在待命，千万别填 `wish_summon_enchanter: true`！直接填 ID 和等级，附魔师可以重复使用。\n\n");
            sb.append("【关于活祭献祭】：\n");
            sb.append("如果玩家想要给你献祭、投食、贡献血肉，或者好感度不够时你想索要供奉，请设置 `wish_summon_sacrificer: true`，你会派出一个**专属祭祀体（妄念体）**去接收玩家的供奉物资。也可以让玩家空手右键献血！\n\n");
            sb.append("【遣返指令】：如果玩家表示“不需要了”、“让它走吧”、“滚”，将 `recall_helpers` 设为 true。\n");
        }

        // The keys in this template are the ones executeDecision reads; a key added here needs a
        // matching getter call there to have any effect.
        sb.append("【最终输出】\n只返回JSON：\n{\n  \"respond\": false,\n  \"response\": \"\",\n  \"mood\": \"CALM\",\n  \"emotion_intensity\": 20,\n  \"action\": \"OBSERVE\",\n  \"role\": \"any\",\n  \"unit\": \"\",\n  \"count\": 0,\n  \"distance\": 0,\n  \"target_pos\": null,\n  \"memory\": \"\",\n  \"ask\": \"\",\n  \"wish_item\": \"\",\n  \"wish_item_count\": 0,\n  \"wish_buff\": \"\",\n  \"wish_buff_level\": 0,\n  \"wish_summon_enchanter\": false,\n  \"wish_summon_sacrificer\": false,\n  \"wish_enchant_id\": \"\",\n  \"wish_enchant_level\": 0,\n  \"wish_calamity\": \"\",\n  \"recall_helpers\": false\n}\n");
        return sb.toString();
    }

    /**
     * A scout waiting at targetPos; at triggerTick the player tick replaces it with an assault
     * wave.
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
     * 发起向DeepSeek的思考请求
     */
    private static void think(ServerPlayer player, PlayerMind mind) {
        if (mind.aiRequestInFlight) {
            return;
        }

        mind.aiRequestInFlight = true;
        final HiveBrain.BrainState brain;
        try {
            brain = HiveBrain.INSTANCE.state(player);
        } catch (Exception e) {
            mind.aiRequestInFlight = false;
            return;
        }

        final String prompt = buildPrompt(player, mind, brain);
        final int asked = mind.pendingEvents.size();

        CompletableFuture.supplyAsync(() -> DeepSeekClient.ask(prompt))
                .thenAccept(response -> player.server.execute(() -> {
                    try {
                        executeDecision(player, mind, brain, response, asked);
                    } finally {
                        mind.aiRequestInFlight = false;
                    }
                }))
                .exceptionally(throwable -> {
                    player.server.execute(() -> mind.aiRequestInFlight = false);
                    System.err.println("[Spore AI] AI请求失败：" + throwable.getMessage());
                    return null;
                });
    }

    /**
     * 解析AI返回的JSON数据并执行相关的决策动作
     */
    private static void executeDecision(ServerPlayer player, PlayerMind mind, HiveBrain.BrainState brain, String rawResponse, int asked) {
        // Turns one AI reply into effects. Empty replies and the missing-API-key text are ignored,
        // and so is a reply identical to the last one within 60 ticks; these early returns leave
        // the asked events queued for the next prompt.
        if (rawResponse == null || rawResponse.trim().isEmpty() || rawResponse.contains("API KEY没有设置")) {
            return;
        }

        if (rawResponse.equals(mind.lastRawResponse) && player.serverLevel().getGameTime() - mind.lastResponseTime < 60) {
            return;
        }
        mind.lastRawResponse = rawResponse;
        mind.lastResponseTime = player.serverLevel().getGameTime();

        try {
            JsonObject json = JsonParser.parseString(rawResponse).getAsJsonObject();
            // A chat-completions envelope is unwrapped to choices[0].message.content, then cut to
            // the span from the first "{" to the last "}". Text around the object, such as a
            // fenced json block, is stripped that way before the object is parsed.
            if (json.has("choices")) {
                String content = json.getAsJsonArray("choices").get(0).getAsJsonObject().getAsJsonObject("message").get("content").getAsString();
                int start = content.indexOf('{');
                int end = content.lastIndexOf('}');
                if (start != -1 && end != -1 && start <= end) {
                    content = content.substring(start, end + 1);
                }
                json = JsonParser.parseString(content).getAsJsonObject();
            }

            boolean respond = getBoolean(json, "respond", false);
            // The reply text is kept only when respond is true, so a reply with text but respond
            // false stays silent.
            String response = respond ? getString(json, "response", "") : "";
            mind.lastMood = getString(json, "mood", "CALM");
            String action = getString(json, "action", "OBSERVE").toUpperCase(Locale.ROOT);
            String role = getString(json, "role", "scout");
            String unit = getString(json, "unit", "");
            // getInt clamps to 0 through 64, so count, distance and levels can never exceed 64;
            // wish_item_count defaults to 1 only when the key is missing or null.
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
            // Missing coordinates in target_pos fall back to the player's own, so {"x": 200}
            // targets x 200 at the player's height and z.
            if (json.has("target_pos") && json.get("target_pos").isJsonObject()) {
                JsonObject posObj = json.getAsJsonObject("target_pos");
                double px = posObj.has("x") ? posObj.get("x").getAsDouble() : player.getX();
                double py = posObj.has("y") ? posObj.get("y").getAsDouble() : player.getY();
                double pz = posObj.has("z") ? posObj.get("z").getAsDouble() : player.getZ();
                targetPos = new Vec3(px, py, pz);
            }

            // 蛰伏期间强制 OBSERVE，并清除物品、增益、附魔师、附魔与灾厄请求
            boolean isHibernating = player.serverLevel().getGameTime() < brain.hibernationUntil;
            // Hibernation forces OBSERVE, which also cancels SCOUT, and clears items, buffs, the
            // enchanter summon, enchant requests and calamity; the sacrificer and helper recall
            // are left as requested.
            if (isHibernating) {
                action = "OBSERVE";
                wishItem = "";
                wishBuff = "";
                wishSummonEnchanter = false;
                wishEnchantId = "";
                wishCalamity = "";
            }

            // The calamity check uses its own affection threshold and does not depend on the
            // yandere gate below.
            boolean isCalamity = mind.affection.get() >= HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get() && !wishCalamity.isBlank();

            // 病娇状态下，顺从其指令（允许透支点数）
            boolean isYandere = mind.affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
            // Wishes run only at yandere affection, and all of them allow overdraft. Below the
            // threshold the AI's wishes are read but ignored.
            if (isYandere) {
                if (!wishItem.isBlank()) {
                    executeWishItem(player, wishItem, wishItemCount, true);
                }
                if (!wishBuff.isBlank()) {
                    executeWishBuff(player, wishBuff, wishBuffLevel, true);
                }
                if (wishSummonEnchanter) {
                    // No active enchanter means a new one is summoned. Otherwise the stand-by time
                    // is extended and every enchanter within 64 blocks is re-registered for
                    // another 1200 ticks with its idle counter reset.
                    if (player.serverLevel().getGameTime() >= mind.enchanterActiveUntil) {
                        executeSummonEnchanter(player, true, mind);
                    } else {
                        mind.enchanterActiveUntil = player.serverLevel().getGameTime() + 1200L;
                        AABB encBox = player.getBoundingBox().inflate(64.0);
                        List<Mob> existingEnchanters = player.serverLevel().getEntitiesOfClass(Mob.class, encBox, m -> m.getTags().contains("spore_enchanter"));
                        for (Mob enc : existingEnchanters) {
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
                    // Level is at least 1, and cost is level × per-level cost: sharpness 5 at 20
                    // per level costs 100. The request is stored only if the charge succeeds, and
                    // the right-click on the enchanter applies it later.
                    int lvl = Math.max(1, wishEnchantLevel);
                    int cost = lvl * HiveConfig.COST_ENCHANT_PER_LEVEL.get();
                    if (tryDeductPoints(player, cost, true)) {
                        mind.pendingEnchantId = wishEnchantId;
                        mind.pendingEnchantLevel = lvl;
                        mind.pendingEnchantCost = cost;
                    }
                }
                // Dismisses every peaceful helper within 128 blocks, refunding each, and ends the
                // enchanter stand-by.
                if (recallHelpers) {
                    AABB searchBox = player.getBoundingBox().inflate(128.0);
                    List<Mob> helpers = player.serverLevel().getEntitiesOfClass(Mob.class, searchBox, m -> m.getTags().contains("spore_peaceful_helper"));
                    for (Mob helper : helpers) {
                        dismissHelper(player, helper, mind);
                    }
                    mind.enchanterActiveUntil = 0L;
                }
            }

            if (isCalamity) {
                executeWishCalamity(player, wishCalamity, true);
            }

            if (!memory.isBlank()) {
                rememberLongTerm(mind, memory);
            }

            // The cleaned reply goes to every online player. Each player's conversation log
            // records it, but only the asking player's repeat history and tracking are updated.
            String cleanResponse = sanitizeChat(response, mind);
            if (!cleanResponse.isBlank() && HiveConfig.ENABLE_CHAT.get()) {
                ChatFormatting[] formats = isCalamity ? new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.BOLD} : new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.ITALIC};
                
                Component msg;
                // With multiplayer on, the prefix names the player the reply is meant for, since
                // all players see it.
                if (HiveConfig.ENABLE_MULTIPLAYER.get()) {
                    msg = Component.literal("[心智 -> " + player.getName().getString() + "] " + cleanResponse)
                            .withStyle(formats);
                } else {
                    msg = Component.literal("[心智] " + cleanResponse)
                            .withStyle(formats);
                }
                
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

            // Unknown actions fall back to OBSERVE. Outside the overworld only OBSERVE, TAUNT and
            // RETREAT may run, and a permanently dead hive may only observe, with no unit or
            // count.
            if (!isAllowedAction(action)) {
                action = "OBSERVE";
            }
            if (player.level().dimension() != Level.OVERWORLD && !action.equals("OBSERVE") && !action.equals("TAUNT") && !action.equals("RETREAT")) {
                action = "OBSERVE";
            }

            HiveWorldData data = HiveWorldData.get(player.server.overworld());
            if (data.isPermanentlyDead()) {
                action = "OBSERVE";
                unit = "";
                count = 0;
            }

            HiveBrain.INSTANCE.executeAction(player, action, role, unit, count, distance, mind.relationship, brain, mind.tracking, mind.affection, targetPos);
            // The events the prompt held are cleared only after a decision executes. If parsing
            // throws, they remain for the next prompt; those queued during the request always do.
            for (int i = 0; i < asked; i++) mind.pendingEvents.pollFirst();
            // The proto-pain flag is cleared only here, after an executed decision once its 160
            // ticks have passed.
            if (mind.protoUnderAttack && player.serverLevel().getGameTime() >= mind.protoAttackUntil) {
                mind.protoUnderAttack = false;
            }
        } catch (Exception e) {
            System.err.println("[Spore AI] AI JSON处理失败：" + e.getMessage());
        }
    }

    /**
     * Spawns one vigil scout at the target. It searches from 2 blocks above the target (at most the
     * build height) down to the first block with collision and stands the scout one block above it.
     * The search stops at the minimum build height if nothing solid is found.
     */
    private static void executeDispatchScout(ServerPlayer player, Vec3 targetPos, PlayerMind mind) {
        ServerLevel level = player.serverLevel();
        BlockPos.MutableBlockPos mpos = new BlockPos.MutableBlockPos(targetPos.x, Math.min(targetPos.y + 2.0, level.getMaxBuildHeight()), targetPos.z);
        while (mpos.getY() > level.getMinBuildHeight() && level.getBlockState(mpos).getCollisionShape(level, mpos).isEmpty()) {
            mpos.move(Direction.DOWN);
        }
        double sy = mpos.getY() + 1.0;
        EntityType<?> vigilType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:vigil"));
        if (vigilType != null) {
            Entity spawned = vigilType.create(level);
            if (spawned instanceof Mob scout) {
                // Sets Variant 0 through a tag round trip, since the variant is only reachable
                // through the mob's save data here.
                CompoundTag tag = new CompoundTag();
                scout.saveWithoutId(tag);
                tag.putInt("Variant", 0);
                scout.load(tag);
                scout.moveTo(targetPos.x, sy, targetPos.z, 0.0f, 0.0f);
                scout.addTag("spore_helper");
                scout.addTag("spore_scout");
                level.addFreshEntity(scout);
                spawnEmergeEffect(level, new Vec3(targetPos.x, sy, targetPos.z), scout);
                // The wave is due 60 ticks, 3 seconds, after the scout lands; the player tick
                // checks scouts every 20 ticks.
                long triggerTick = level.getGameTime() + 60L;
                mind.activeScouts.add(new ActiveScout(scout.getUUID(), level, targetPos, triggerTick));
            }
        }
    }

    /**
     * Spawns four mobs drawn at random from three spore types, each within 3 blocks of the target
     * horizontally. Each one is dropped onto the first solid block found scanning down from two
     * blocks above the target, and tagged spore_helper so the follow loop steers those within
     * range of the player. They are not peaceful, so they keep their attack. A final message tells
     * the player the wave has landed.
     */
    private static void triggerAssaultWave(ServerLevel level, Vec3 targetPos, ServerPlayer player) {
        level.playSound(null, BlockPos.containing(targetPos), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.5f, 0.4f);
        String[] waveUnits = {"spore:knight", "spore:vanguard", "spore:leaper"};
        for (int i = 0; i < 4; i++) {
            String unit = waveUnits[ThreadLocalRandom.current().nextInt(waveUnits.length)];
            double rx = targetPos.x + (ThreadLocalRandom.current().nextDouble() - 0.5) * 6.0;
            double rz = targetPos.z + (ThreadLocalRandom.current().nextDouble() - 0.5) * 6.0;
            BlockPos rPos = BlockPos.containing(rx, Math.min(targetPos.y + 2.0, level.getMaxBuildHeight()), rz);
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
     * Makes a mob a harmless prop: it drops its target, becomes a peaceful helper, and its base
     * attack and speed become 0 with full knockback resistance. The peaceful tag makes it immune
     * to damage, blocks its target changes, and exempts it from hibernation's spawn filter when
     * the tag is present before addFreshEntity.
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
     * Per-item delivery cost by path substrings, checked in order and then multiplied by config.
     * netherite_ingot and enchanted_golden_apple cost 8; the apple must be tested first because
     * its path also contains "gold". Diamond and ender_pearl cost 4, golden_apple and redstone 2,
     * and dirt 1.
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
     * Charges without overdraft, only 1 point while hibernating, then spawns a Variant 0
     * delusioner 2.5 blocks ahead as a sacrifice prop for 1200 ticks. makeDeliveryProp runs before
     * addFreshEntity, so the peaceful and sacrificer tags exist when the hibernation filter looks
     * at the new mob.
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
     * Charges the configured summon cost, then spawns a Variant 1 delusioner 3 blocks ahead as the
     * enchanter prop. The prop and the stand-by time both last 1200 ticks, one minute.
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

    /**
     * Delivers an item through a courier prop. An unknown id returns before any charge. The count
     * is clamped to 1 through the item's stack size, so 64 ender pearls become 16. The cost is
     * per-item cost × count, 16 × 4 = 64 at a multiplier of 1.
     */
    private static void executeWishItem(ServerPlayer player, String itemStr, int amount, boolean allowOverdraft) {
        String itemName = itemStr.trim();
        if (!itemName.contains(":")) {
            itemName = "minecraft:" + itemName;
        }

        ResourceLocation itemLoc = ResourceLocation.tryParse(itemName);
        if (itemLoc == null || !BuiltInRegistries.ITEM.containsKey(itemLoc)) {
            return;
        }

        Item item = BuiltInRegistries.ITEM.get(itemLoc);
        int safeCount = Math.max(1, Math.min(amount, item.getDefaultMaxStackSize()));
        int itemCost = getItemCost(item);
        int totalCost = itemCost * safeCount;

        if (!tryDeductPoints(player, totalCost, allowOverdraft)) {
            return;
        }

        ServerLevel level = player.serverLevel();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 2.5D);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:vigil"));
        if (type == null) {
            return;
        }

        Entity entity = type.create(level);
        if (!(entity instanceof Mob mob)) {
            return;
        }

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
        // The drop is thrown from 1.5 blocks above the courier toward the player's eyes at 0.35
        // speed with an extra 0.3 upward. The 10-tick pick-up delay keeps it from being grabbed
        // mid-spawn.
        Vec3 toPlayer = player.getEyePosition().subtract(spawnPos.x, spawnPos.y + 1.5D, spawnPos.z).normalize().scale(0.35D);
        drop.setDeltaMovement(toPlayer.x, toPlayer.y + 0.30D, toPlayer.z);
        drop.setPickUpDelay(10);
        level.addFreshEntity(drop);
        spawnEmergeEffect(level, spawnPos, mob);

        ThreadLocalRandom random = ThreadLocalRandom.current();
        // On a 20% roll an oak sign is placed at the courier's feet. Its four lines are filled by
        // data commands run at permission 4 with output suppressed, and any failure is ignored.
        if (random.nextDouble() < 0.20D) {
            BlockPos signPos = BlockPos.containing(spawnPos);
            level.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);
            String[][] slackerComplaints = {
                {"[心智小姐的派送员]", "我真cao了天天催催催，", "老子不想干了！", "——某社畜"},
                {"[哨戒秒送]", "上头一张嘴，", "下属跑断腿。", "——不知名的打工人"},
                {"[小姐这是怎么了]", "小姐这么关照你", "难道说？", "Ciallo～(∠・ω< )⌒"},
                {"[哨戒速达]", "这活真不是人干的", "奶奶的心智说要扣我绩效", "苦逼打工人小哨"}
            };
            String[] msg = slackerComplaints[random.nextInt(slackerComplaints.length)];
            try {
                CommandSourceStack source = player.server.createCommandSourceStack()
                        .withLevel(level)
                        .withPermission(4)
                        .withSuppressedOutput();
                for (int i = 0; i < msg.length; i++) {
                    String cmd = String.format(Locale.ROOT,
                            "data modify block %d %d %d front_text.messages[%d] set value '{\"text\":\"%s\"}'",
                            signPos.getX(), signPos.getY(), signPos.getZ(), i, msg[i]);
                    player.server.getCommands().performPrefixedCommand(source, cmd);
                }
            } catch (Exception ignored) {}
        }

        PlayerMind mind = getMind(player);
        mind.tempMinions.removeIf(t -> t.entityId.equals(mob.getUUID()));
        // Couriers are dismissed after 20 × 20 = 400 ticks.
        mind.tempMinions.add(new TempMinion(mob.getUUID(), level.getGameTime() + 20 * 20L));
    }

    private static void executeWishBuff(ServerPlayer player, String effectName, int tier, boolean allowOverdraft) {
        String buffName = effectName.trim().toLowerCase(Locale.ROOT);
        // Maps English or Chinese effect names to an effect; anything unrecognized becomes
        // regeneration.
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
        // Tier 2 or more gives amplifier tier − 1 up to 4 with a braurei helper; tier 1 gives
        // amplifier 0 with a spitter; tier 0 picks amplifier 0 or 1 at random, with the matching
        // helper. Tier 3 gives amplifier 2, shown as level III, and tier 10 gives amplifier 4.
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

        // The cost scales with the displayed level: amplifier 2 costs 3 × the base cost.
        int effectCost = (amplifier + 1) * HiveConfig.COST_BUFF_BASE.get();
        if (!tryDeductPoints(player, effectCost, allowOverdraft)) {
            return;
        }

        ServerLevel level = player.serverLevel();
        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 3.0D);
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(helperId));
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
                // The buff helper is registered for 10 × 20 = 200 ticks.
                mind.tempMinions.add(new TempMinion(mob.getUUID(), level.getGameTime() + 10 * 20L));
            }
        }

        // The effect lasts 6000 ticks, 5 minutes, and is applied even when the helper could not be
        // created.
        player.addEffect(new MobEffectInstance(effect, 6000, amplifier, false, true, true));
        level.playSound(null, player.blockPosition(), SoundEvents.SPLASH_POTION_BREAK, SoundSource.PLAYERS, 1.0F, 1.0F);
        level.sendParticles(ParticleTypes.CRIMSON_SPORE, player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.5, 0.5, 0.5, 0.1);
        level.sendParticles(ParticleTypes.WITCH, player.getX(), player.getY() + 1.0, player.getZ(), 20, 0.5, 0.5, 0.5, 0.1);
    }

    /**
     * Brings a calamity mob to the player. An id without a namespace gets "spore:", and an unknown
     * type returns before any charge. An idle, non-helper mob of that type within a 100-block cube
     * around the hive origin is teleported over if one exists; otherwise a new one is created.
     */
    private static void executeWishCalamity(ServerPlayer player, String entityIdStr, boolean allowOverdraft) {
        String entityId = entityIdStr.trim().toLowerCase(Locale.ROOT);
        if (!entityId.contains(":")) {
            entityId = "spore:" + entityId;
        }
        ResourceLocation entityLoc = ResourceLocation.tryParse(entityId);
        if (entityLoc == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(entityLoc)) {
            return;
        }

        ServerLevel level = player.serverLevel();
        Vec3 hivePos = HiveBrain.INSTANCE.getHiveOrigin(player);
        double distance = player.position().distanceTo(hivePos);

        AABB searchArea = new AABB(hivePos.x - 100, hivePos.y - 100, hivePos.z - 100,
                                   hivePos.x + 100, hivePos.y + 100, hivePos.z + 100);
        List<Mob> trapped = level.getEntitiesOfClass(Mob.class, searchArea,
                e -> {
                    ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
                    return id != null && id.equals(entityLoc) && e.getTarget() == null && !e.getTags().contains("spore_helper");
                });

        int baseCost = HiveConfig.COST_CALAMITY_BASE.get();
        // Distance adds a penalty of max(1, base/10) per 10 blocks. With base 100 at 250 blocks:
        // 25 × 10 = 250, total 350, or max(10, 250) = 250 when an existing mob is reused. With
        // base 30 at 45 blocks: 4 × 3 = 12, total 42, or 12 when reused.
        int distPenalty = (int)(distance / 10.0) * Math.max(1, baseCost / 10);
        int finalCost = baseCost + distPenalty;
        Mob taskMob = null;
        if (!trapped.isEmpty()) {
            taskMob = trapped.get(0);
            finalCost = Math.max(10, distPenalty);
        }

        if (!tryDeductPoints(player, finalCost, allowOverdraft)) {
            return;
        }

        // The cooldown end is stored on HiveBrain as minutes × 1200 ticks after this tick.
        long cooldownTicks = HiveConfig.CALAMITY_COOLDOWN_MINUTES.get() * 60L * 20L;
        HiveBrain.INSTANCE.calamityCooldownUntil = level.getGameTime() + cooldownTicks;

        Vec3 spawnPos = getSafeSpawnPosNear(level, player, 8.0D);
        if (taskMob != null) {
            taskMob.teleportTo(spawnPos.x, spawnPos.y, spawnPos.z);
            // The bolt spawns after the teleport but before the helper tag is added, so the
            // lightning filter in onEntityJoinLevel does not refuse it.
            spawnCalamityEffects(level, spawnPos);
            taskMob.addTag("spore_helper");
        } else {
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(entityLoc);
            if (type != null) {
                Entity entity = type.create(level);
                if (entity instanceof Mob mob) {
                    mob.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, player.getYRot() + 180.0F, 0.0F);
                    // The bolt comes first: once the helper stands here, lightning near it is refused.
                    spawnCalamityEffects(level, spawnPos);
                    mob.addTag("spore_helper");
                    level.addFreshEntity(mob);
                }
            }
        }
    }

    /**
     * The bolt is visual only, so it deals no damage and starts no fire; the growl and wither
     * sounds play at the same spot.
     */
    private static void spawnCalamityEffects(ServerLevel level, Vec3 pos) {
        LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(level);
        if (lightning != null) {
            lightning.moveTo(pos);
            lightning.setVisualOnly(true);
            level.addFreshEntity(lightning);
        }
        level.playSound(null, BlockPos.containing(pos), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3.0F, 0.5F);
        level.playSound(null, BlockPos.containing(pos), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 2.0F, 0.5F);
    }


    /**
     * Queues an event for the next prompt. Non-urgent events are dropped when an event of the same
     * type lies within 200 ticks in the history. Dropped events are not added to the history, so
     * the window keeps measuring from the first accepted one. Accepted events go to the pending
     * queue and the capped history, urgent ones also to the last-8 list, and every accepted event
     * is also passed to HiveBrain.observe.
     */
    private static void addPendingEvent(ServerPlayer player, HiveEvent event) {
        PlayerMind mind = getMind(player);
        if (!event.urgent() && isDuplicateRecentEvent(mind, event)) {
            return;
        }
        mind.pendingEvents.addLast(event);
        mind.eventHistory.addLast(event);
        while (mind.eventHistory.size() > MAX_HISTORY_EVENTS) {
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
            // Compares in both time directions, so an older-stamped event arriving late still
            // counts as a duplicate of a newer one.
            if (Math.abs(event.gameTime() - old.gameTime()) <= 200L) {
                return true;
            }
        }
        return false;
    }

    /**
     * Marks the next tick for thinking when no request is in flight and the API cooldown has
     * passed; otherwise it does nothing.
     */
    private static void scheduleImmediate(ServerPlayer player, PlayerMind mind) {
        if (player == null || mind == null || mind.aiRequestInFlight) {
            return;
        }
        long now = player.serverLevel().getGameTime();
        if (now - mind.lastApiTick >= API_COOLDOWN) {
            mind.nextThinkTick = now + 1L;
        }
    }

    /**
     * Adds a trimmed memory unless one that normalizes to the same text exists, then drops the
     * oldest until at most MAX_LONG_TERM_MEMORIES remain.
     */
    private static void rememberLongTerm(PlayerMind mind, String memory) {
        if (memory == null || memory.isBlank()) {
            return;
        }
        String clean = memory.trim();
        String normalized = normalizeText(clean);
        for (String old : mind.longTermMemories) {
            if (normalizeText(old).equals(normalized)) {
                return;
            }
        }
        mind.longTermMemories.addLast(clean);
        while (mind.longTermMemories.size() > MAX_LONG_TERM_MEMORIES) {
            mind.longTermMemories.removeFirst();
        }
    }

    private static String sanitizeChat(String message, PlayerMind mind) {
        if (message == null || message.isBlank()) {
            return "";
        }
        String text = message.trim();
        // Strips a leading speaker label and any colon or spaces after it, so the chat prefix
        // added later is not doubled.
        text = text.replaceAll("^(?im)(\\[心智\\]|心智|雏形蜂巢思维)[:：\\s]*", "");
        String normalized = normalizeText(text);
        // Rejects a reply equal to the last one, or one that shares its first 8 normalized
        // characters with any of the last 5. Two replies that begin with the same 8-character
        // greeting count as repeats even if they end differently.
        if (normalized.equals(normalizeText(mind.lastHiveMessage))) {
            return "";
        }
        for (String old : mind.recentHiveMessages) {
            String oldNorm = normalizeText(old);
            if (normalized.equals(oldNorm) || (normalized.length() >= 8 && oldNorm.length() >= 8 && normalized.substring(0, 8).equals(oldNorm.substring(0, 8)))) {
                return "";
            }
        }
        // Punctuation-only replies and placeholder words such as none or null are dropped.
        if (text.matches("^[.。…、，,!?！？~～\\s]+$") || normalized.equals("none") || normalized.equals("null") || normalized.equals("无")) {
            return "";
        }
        boolean claimsAdvancement = normalized.contains("获得成就") || normalized.contains("完成成就")
                || normalized.contains("achievement") || normalized.contains("advancement");
        // A reply that speaks of achievements is dropped unless a real advancement was queued
        // within ADVANCEMENT_WINDOW ticks.
        if (claimsAdvancement && !hasRecentAdvancement(mind)) {
            return "";
        }
        return text;
    }

    private static boolean hasRecentAdvancement(PlayerMind mind) {
        if (mind.lastRealAdvancement == null) {
            return false;
        }
        // A negative age means the record is newer than the last observed tick, which only happens
        // after time runs backwards; that case is rejected as well.
        long age = mind.lastObservedGameTime - mind.lastRealAdvancement.gameTime();
        return age >= 0L && age <= ADVANCEMENT_WINDOW;
    }

    /**
     * Lower-cases the text and removes whitespace and the listed punctuation, so "Hello, World!"
     * becomes "helloworld"; null becomes the empty string.
     */
    private static String normalizeText(String text) {
        if (text == null) {
            return "";
        }
        return text.toLowerCase(Locale.ROOT)
                .replaceAll("[\\s，。！？、,.!?~～…]+", "");
    }

    /**
     * Whitelist of the actions HiveBrain may receive; comparison ignores case.
     */
    private static boolean isAllowedAction(String action) {
        if (action == null) {
            return false;
        }
        return switch (action.toUpperCase(Locale.ROOT)) {
            case "OBSERVE", "SCOUT", "STALK", "REINFORCE", "ASSAULT", "RETREAT", "INFECT", "TAUNT", "FORTIFY" -> true;
            default -> false;
        };
    }

    /**
     * Each getter falls back when the key is missing, null or of the wrong JSON type, so one
     * malformed field cannot abort the whole decision.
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
            // Numbers are clamped to 0 through 64; a negative value becomes 0.
            return json.has(key) && !json.get(key).isJsonNull() ? Math.max(0, Math.min(64, json.get(key).getAsInt())) : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Nearest player in the same level by squared distance; null when the level has no players.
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

    /**
     * Creates the mind on first use, so every handler may call it for any player without a login
     * having happened first.
     */
    private static PlayerMind getMind(ServerPlayer player) {
        return MINDS.computeIfAbsent(player.getUUID(), uuid -> new PlayerMind());
    }

    /**
     * Rough danger of a non-spore mob by id substrings: ender_dragon matches "dragon" and gets 3;
     * enderman matches "ender" and gets 2; anything unmatched gets 1.
     */
    private static int estimateNormalMobDanger(String entityId) {
        String id = entityId.toLowerCase(Locale.ROOT);
        if (id.contains("warden") || id.contains("wither") || id.contains("dragon")) return 3;
        if (id.contains("ravager") || id.contains("blaze") || id.contains("ender")) return 2;
        return 1;
    }

    /**
     * Spore danger tiers by id substrings. Kills rated 4 or more count as powerful in
     * onLivingDeath, so spore:knight rates 4 and is powerful, while spore:leaper rates 3 and is
     * not.
     */
    private static int estimateSporeDanger(String entityId) {
        String id = entityId.toLowerCase(Locale.ROOT);
        if (id.contains("sieger") || id.contains("calamity")) return 5;
        if (id.contains("knight") || id.contains("vanguard") || id.contains("braiomil") || id.contains("braurei") || id.contains("delusioner")) return 4;
        if (id.contains("leaper") || id.contains("spitter")) return 3;
        return 1;
    }

    /**
     * Keyword test, after lower-casing, for chat aimed at the hive or about feelings; a match
     * raises the chat's affection bonus and its event intensity from 3 to 6.
     */
    private static boolean isImportantSpeech(String speech) {
        String s = speech.toLowerCase(Locale.ROOT);
        return s.contains("你是谁") || s.contains("你在吗") || s.contains("你听得见") || s.contains("心智")
                || s.contains("蜂巢") || s.contains("真菌") || s.contains("孢子") || s.contains("喜欢")
                || s.contains("讨厌") || s.contains("害怕") || s.contains("spore") || s.contains("hive");
    }
}
