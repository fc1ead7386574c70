/*
 * Declares the mod's config spec. Each option is added to one shared builder in declaration order,
 * and SPEC is built from it at the end, so an option declared below SPEC would not be part of it.
 * The options cover feature switches, affection thresholds on the 0–200 scale, lethal rescue and
 * hibernation settings, costs in infection points, sampling and hunting intervals, and the model
 * connection. The bounds given to each defineInRange limit what a config file may hold.
 */
package com.sx.sporeaimod;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class HiveConfig {

    /**
     * Selected by LETHAL_RESCUE_MODE.
     */
    public enum RescueMode { TOTEM, TELEPORT }

    /**
     * Selected by LETHAL_RESCUE_TELEPORT_DESTINATION; LETHAL_RESCUE_TELEPORT_RADIUS applies only
     * to HIVE_NEARBY.
     */
    public enum TeleportDestination { PLAYER_SPAWN, HIVE_NEARBY, HIVE_CORE }

    /**
     * Declared first because every static option below calls it during class initialisation.
     */
    private static final ModConfigSpec.Builder BUILDER = new ModConfigSpec.Builder();

    public static final ModConfigSpec.BooleanValue ENABLE_AI = BUILDER.comment("是否向模型发起思考请求").define("enable_ai", true);
    public static final ModConfigSpec.BooleanValue ENABLE_CHAT = BUILDER.comment("心智是否在聊天栏说话").define("enable_chat", true);
    public static final ModConfigSpec.BooleanValue ENABLE_ACTIVE_CHAT = BUILDER.comment("心智是否不论好感度都会主动搭话").define("enable_active_chat", false);
    public static final ModConfigSpec.BooleanValue ENABLE_AFFECTION = BUILDER.comment("是否启用好感度变化").define("enable_affection", true);
    public static final ModConfigSpec.BooleanValue ENABLE_PLAYER_TRACKING = BUILDER.comment("是否追踪玩家位置").define("enable_player_tracking", true);
    public static final ModConfigSpec.BooleanValue AUTO_CREATE_PROTO = BUILDER.comment("是否自动生成/重生Proto").define("auto_create_proto", true);
    public static final ModConfigSpec.BooleanValue ENABLE_MULTIPLAYER = BUILDER.comment("多人联机：心智只偏爱一位宿主").define("enable_multiplayer", false);
    public static final ModConfigSpec.BooleanValue DYNAMIC_FAVORED_PLAYER = BUILDER.comment("true：宿主随好感度动态变化；false：首位宿主被永久锁定").define("dynamic_favored_player", false);

    /**
     * Starting affection for a player with none stored; 30 sits in the 20 to 50 band of
     * AffectionState.toPrompt.
     */
    public static final ModConfigSpec.DoubleValue INITIAL_AFFECTION = BUILDER.comment("新玩家的初始好感度").defineInRange("initial_affection", 30.0, 0.0, 200.0);
    /**
     * 150 is also the affection from which HiveBrain.tryDeductCombinedPoints lets the hive draw on
     * the player's stored points.
     */
    public static final ModConfigSpec.IntValue YANDERE_AFFECTION_THRESHOLD = BUILDER.comment("病娇阈值：达到后响应心愿、子体不再攻击玩家").defineInRange("yandere_affection_threshold", 150, 0, 200);
    public static final ModConfigSpec.IntValue LETHAL_RESCUE_AFFECTION_THRESHOLD = BUILDER.comment("致命救援所需好感度").defineInRange("lethal_rescue_affection_threshold", 120, 0, 200);
    public static final ModConfigSpec.IntValue CALAMITY_AFFECTION_THRESHOLD = BUILDER.comment("灾厄跃迁所需好感度").defineInRange("calamity_affection_threshold", 180, 0, 200);

    public static final ModConfigSpec.EnumValue<RescueMode> LETHAL_RESCUE_MODE = BUILDER.comment("致命救援方式：TOTEM 或 TELEPORT").defineEnum("lethal_rescue_mode", RescueMode.TOTEM);
    public static final ModConfigSpec.EnumValue<TeleportDestination> LETHAL_RESCUE_TELEPORT_DESTINATION = BUILDER.comment("传送救援目的地：PLAYER_SPAWN、HIVE_NEARBY 或 HIVE_CORE").defineEnum("lethal_rescue_teleport_destination", TeleportDestination.HIVE_NEARBY);
    public static final ModConfigSpec.IntValue LETHAL_RESCUE_TELEPORT_RADIUS = BUILDER.comment("HIVE_NEARBY 时距蜂巢的半径").defineInRange("lethal_rescue_teleport_radius", 16, 1, 256);
    /**
     * A double, so fractional minutes such as 2.5 are allowed, from 0 up to 1440 (one day).
     */
    public static final ModConfigSpec.DoubleValue LETHAL_RESCUE_COOLDOWN_MINUTES = BUILDER.comment("致命救援冷却（分钟）").defineInRange("lethal_rescue_cooldown_minutes", 2.5, 0.0, 1440.0);
    public static final ModConfigSpec.DoubleValue HIBERNATION_MINUTES = BUILDER.comment("传送救援后的休眠时长（分钟）").defineInRange("hibernation_minutes", 10.0, 0.0, 1440.0);

    /**
     * Costs below are in infection points, each between 0 and 100000.
     */
    public static final ModConfigSpec.IntValue COST_LETHAL_RESCUE = BUILDER.comment("致命救援消耗养分").defineInRange("cost_lethal_rescue", 150, 0, 100000);
    public static final ModConfigSpec.IntValue COST_SUMMON_ENCHANTER = BUILDER.comment("召唤附魔师/祭祀体消耗养分").defineInRange("cost_summon_enchanter", 50, 0, 100000);
    public static final ModConfigSpec.IntValue COST_ENCHANT_PER_LEVEL = BUILDER.comment("每级附魔消耗养分").defineInRange("cost_enchant_per_level", 5, 0, 100000);
    public static final ModConfigSpec.IntValue COST_CALAMITY_BASE = BUILDER.comment("灾厄跃迁基础消耗").defineInRange("cost_calamity_base", 100, 0, 100000);
    public static final ModConfigSpec.IntValue COST_BUFF_BASE = BUILDER.comment("Buff基础消耗").defineInRange("cost_buff_base", 20, 0, 100000);
    /**
     * A multiplier rather than a cost, limited to 0 through 1000.
     */
    public static final ModConfigSpec.IntValue COST_ITEM_MULTIPLIER = BUILDER.comment("给予物品的消耗倍率").defineInRange("cost_item_multiplier", 3, 0, 1000);
    public static final ModConfigSpec.IntValue CALAMITY_COOLDOWN_MINUTES = BUILDER.comment("灾厄跃迁冷却（分钟）").defineInRange("calamity_cooldown_minutes", 10, 0, 1440);

    public static final ModConfigSpec.IntValue HELPER_FOLLOW_DISTANCE = BUILDER.comment("助手跟随距离").defineInRange("helper_follow_distance", 10, 1, 64);
    /**
     * 300 seconds is 5 minutes between radar sweeps.
     */
    public static final ModConfigSpec.IntValue HUNTING_CYCLE_SECONDS = BUILDER.comment("周期雷达追踪间隔（秒）").defineInRange("hunting_cycle_seconds", 300, 1, 86400);
    /**
     * AffectionState's running and ignoring penalties apply once per sample at this interval.
     */
    public static final ModConfigSpec.IntValue TRACKING_SAMPLE_SECONDS = BUILDER.comment("位置采样间隔（秒）").defineInRange("tracking_sample_seconds", 5, 1, 3600);

    public static final ModConfigSpec.ConfigValue<String> PERSONALITY = BUILDER.comment("心智人格；留空、default 或默认值时使用内置设定").define("personality", "冷漠、神秘、具有群体意识的孢子心智");
    /**
     * Empty by default; DeepSeekClient.ask makes no request while it is blank after trimming.
     */
    public static final ModConfigSpec.ConfigValue<String> API_KEY = BUILDER.comment("DeepSeek API Key").define("api_key", "");
    /**
     * Trimmed and parsed as a URI for every request.
     */
    public static final ModConfigSpec.ConfigValue<String> API_URL = BUILDER.comment("chat-completions 接口地址").define("api_url", "https://api.deepseek.com/chat/completions");
    /**
     * Sent unchanged as the model field of each request.
     */
    public static final ModConfigSpec.ConfigValue<String> MODEL = BUILDER.comment("模型名").define("model", "deepseek-chat");

    /**
     * Built last, after every option above has been added to the builder.
     */
    public static final ModConfigSpec SPEC = BUILDER.build();

    private HiveConfig() {
    }
}
