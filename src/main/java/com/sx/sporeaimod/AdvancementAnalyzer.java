package com.sx.sporeaimod;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementType;
import net.minecraft.advancements.DisplayInfo;

public final class AdvancementAnalyzer {

    // Matched as substrings of the recipe id's path, e.g. "recipes/combat/diamond_sword".
    private static final String[] IMPORTANT_RECIPES = {
            "netherite", "diamond", "enchanted_golden_apple", "emerald", "ender_pearl", "ender_eye",
            "blaze_rod", "blaze_powder", "beacon", "end_crystal", "enchanting_table"
    };

    private AdvancementAnalyzer() {
    }

    public static boolean isRecipeAdvancement(AdvancementHolder advancement) {
        return advancement.id().getPath().startsWith("recipes/");
    }

    public static boolean isImportantRecipe(AdvancementHolder advancement) {
        String path = advancement.id().getPath();
        for (String key : IMPORTANT_RECIPES) {
            if (path.contains(key)) {
                return true;
            }
        }
        return false;
    }

    // Hidden bookkeeping advancements (no display) and the tab roots mean nothing to the hive.
    public static boolean shouldIgnore(AdvancementHolder advancement) {
        String path = advancement.id().getPath();
        return advancement.value().display().isEmpty() || path.equals("root") || path.endsWith("/root");
    }

    /**
     * Intensity follows the frame: challenge 9, goal 7, task 4, one more in the Nether and End
     * trees. Each is urgent: the controller has already dropped a repeat of its id, and its
     * same-type check would drop a different advancement earned within 10 seconds.
     */
    public static HiveEvent analyze(AdvancementHolder advancement, long gameTime) {
        DisplayInfo display = advancement.value().display().orElse(null);
        if (display == null) {
            return null;
        }
        AdvancementType type = display.getType();
        String path = advancement.id().getPath();
        int intensity = (type == AdvancementType.CHALLENGE ? 9 : type == AdvancementType.GOAL ? 7 : 4)
                + (path.startsWith("nether/") || path.startsWith("end/") ? 1 : 0);
        String frame = type == AdvancementType.CHALLENGE ? "（挑战）" : type == AdvancementType.GOAL ? "（目标）" : "";
        return new HiveEvent(HiveEvent.Type.ADVANCEMENT, gameTime,
                "【真实进度事实】玩家获得了进度：「" + display.getTitle().getString() + "」" + frame,
                intensity, true);
    }
}
