package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {

    private record AdvancementFact(long gameTime, String description) {}

    private static final int MAX_HISTORY_EVENTS = 30;
    private static final int MAX_LONG_TERM_MEMORIES = 12;

    private static final long API_COOLDOWN = 100L;
    private static final long ADVANCEMENT_WINDOW = 1200L;

    private static final Map<UUID, PlayerMind> MINDS = new HashMap<>();

    private HivemindAIController() {
    }

    /**
     * Returns null when multiplayer is off. In fixed mode, the stored master is returned even if a
     * higher-affection player is online, and the lookup yields null while that player is offline.
     */
    public static ServerPlayer getFavoredPlayer(ServerLevel level) {
        if (!(boolean) HiveConfig.ENABLE_MULTIPLAYER.get()) {
            return null;
        }

        boolean isDynamic = (boolean) HiveConfig.DYNAMIC_FAVORED_PLAYER.get();
        HiveWorldData worldData = HiveWorldData.get(level.getServer().overworld());

        if (!isDynamic) {
            UUID masterId = worldData.getFirstMaster();
            if (masterId != null) {
                return level.getServer().getPlayerList().getPlayer(masterId);
            }
        }

        ServerPlayer bestPlayer = null;
        // The threshold is strict, so a player at exactly 50 never qualifies. On a tie the player
        // listed first in the player list keeps the favor.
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
            // Written once only, in fixed mode and while no master is stored. Dynamic mode
            // recomputes the winner on every call and never persists it.
            worldData.setFirstMaster(bestPlayer.getUUID());
            bestPlayer.sendSystemMessage(Component.literal("§d[心智] 契约已锁定……从今往后，你就是我唯一的宿主。").withStyle(ChatFormatting.ITALIC));
        }

        return bestPlayer;
    }

    public static boolean tryDeductPoints(ServerPlayer player, int amount, boolean allowOverdraft) {
        PlayerMind mind = getMind(player);
        // Creates a mind if none exists, and passes current affection into the combined deduction.
        return HiveBrain.INSTANCE.tryDeductCombinedPoints(player, amount, allowOverdraft, mind.affection.get());
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        try {
            // The map is static and outlives a server instance, so clearing it here stops minds
            // from an earlier server in the same process from leaking into this one.
            MINDS.clear();
            HiveBrain.INSTANCE.initialize(event.getServer());
        } catch (Exception e) {
            System.err.println("[Spore AI] HiveBrain初始化失败：" + e.getMessage());
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        if (!worldData.hasSpawnedInitialProto()
                || (worldData.getDeathCount() > 0
                && worldData.isRespawnReady(player.serverLevel().getGameTime()))) {
            // A failed proto spawn is swallowed so that login and affection restore still run.
            try {
                HiveBrain.INSTANCE.ensureProto(player.server);
            } catch (Exception ignored) {
            }
        }

        PlayerMind mind = getMind(player);
        long now = player.serverLevel().getGameTime();
        mind.lastObservedGameTime = now;

        mind.tracking.initializeOrigin(
                HiveBrain.INSTANCE.getHiveOrigin(player)
        );

        // Affection is restored from overworld data, falling back to the configured initial value
        // for players never stored.
        mind.affection.set(
                worldData.getStoredAffection(
                        player.getUUID(),
                        HiveConfig.INITIAL_AFFECTION.get()
                )
        );
        mind.affectionInitialized = true;
        // The tracker is pushed the restored value so that it does not act on a default before the
        // first sync.
        mind.tracking.updateAffection(mind.affection);
    }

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

        // Always writes to the overworld's data, so every dimension shares one affection store per
        // player.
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

        mind.conversation.addPlayer(message);

        boolean explicitLocation =
                mind.tracking.onPlayerChat(player, message, now);

        // The location bonus needs affection to be enabled, but the tracker is refreshed below
        // either way.
        if (explicitLocation
                && HiveConfig.ENABLE_AFFECTION.get()) {
            mind.affection.onExplicitLocation();
            syncAffection(player, mind);
        }

        mind.tracking.updateAffection(mind.affection);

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

        // Recipe unlocks are handled before the ignore check and the dedupe set. They adjust
        // affection on every unlock but never become pending events or advancement facts.
        if (AdvancementAnalyzer.isRecipeAdvancement(event.getAdvancement())) {
            if (HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onRecipeUnlocked(
                        AdvancementAnalyzer.isImportantRecipe(event.getAdvancement())
                );
                syncAffection(player, mind);
            }

            mind.tracking.updateAffection(mind.affection);
            return;
        }

        if (AdvancementAnalyzer.shouldIgnore(event.getAdvancement())) {
            return;
        }

        String id = event.getAdvancement().id().toString();
        if (mind.seenAdvancementIds.contains(id)) {
            return;
        }
        // The set and the deque hold the same ids and must be trimmed together. An id evicted
        // after 256 newer ones counts as new if earned again.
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
            // An intensity of 9 or more is major, 7 to 8 is important, and anything lower is
            // normal.
            if (hiveEvent.intensity() >= 9) {
                mind.affection.onMajorAdvancement();
            } else if (hiveEvent.intensity() >= 7) {
                mind.affection.onImportantAdvancement();
            } else {
                mind.affection.onNormalAdvancement();
            }

            syncAffection(player, mind);
        }

        mind.tracking.onAdvancement(player, hiveEvent.intensity(), now);
        mind.tracking.updateAffection(mind.affection);
        addPendingEvent(player, hiveEvent);

        mind.lastRealAdvancement = new AdvancementFact(now, hiveEvent.description());
        scheduleImmediate(player, mind);
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PlayerMind mind = getMind(player);

            mind.buildCounter++;

            // Emits one building event per 20 placements and then starts counting again from zero.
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
        // Only the server side records interactions, because minds live in server state.
        if (event.getLevel().isClientSide()) {
            return;
        }

        if (event.getEntity() instanceof ServerPlayer player) {
            BlockState state = event.getLevel().getBlockState(event.getPos());

            if (state.is(Blocks.CHEST)
                    || state.is(Blocks.TRAPPED_CHEST)
                    || state.is(Blocks.SPAWNER)) {
                // Only stores the tick of the latest chest, trapped chest or spawner click. Other
                // blocks leave it unchanged.
                getMind(player).lastSpecialInteractionTick = player.serverLevel().getGameTime();
            }
        }
    }

    private static int getSacrificeValue(ItemStack stack) {
        // Matching is by substring on the registry path, and the first hit wins, so order matters.
        // For example, "nether_star" must precede "netherite". "golden_apple" scores 20 through
        // "gold", "bone_meal" scores 5 through "bone", and unmatched items score 1.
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
}
