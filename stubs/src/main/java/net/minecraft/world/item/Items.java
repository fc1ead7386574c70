// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a vanilla set of items.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Holds only some of the game's items, each with just a stack size and no durability or other
 * properties; the sizes match the game's, such as 16 for signs and ender pearls and 1 for tools,
 * armour and totems.
 */
public class Items {
    public static final Item AIR = register("air", 64);
    public static final Item STONE = register("stone", 64);
    public static final Item DIRT = register("dirt", 64);
    public static final Item OAK_SIGN = register("oak_sign", 16);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item EMERALD = register("emerald", 64);
    public static final Item IRON_INGOT = register("iron_ingot", 64);
    public static final Item GOLD_INGOT = register("gold_ingot", 64);
    public static final Item NETHERITE_INGOT = register("netherite_ingot", 64);
    public static final Item NETHER_STAR = register("nether_star", 64);
    public static final Item GOLDEN_APPLE = register("golden_apple", 64);
    public static final Item ENCHANTED_GOLDEN_APPLE = register("enchanted_golden_apple", 64);
    public static final Item BEEF = register("beef", 64);
    public static final Item PORKCHOP = register("porkchop", 64);
    public static final Item MUTTON = register("mutton", 64);
    public static final Item CHICKEN = register("chicken", 64);
    public static final Item ROTTEN_FLESH = register("rotten_flesh", 64);
    public static final Item BONE = register("bone", 64);
    public static final Item BONE_MEAL = register("bone_meal", 64);
    public static final Item SPIDER_EYE = register("spider_eye", 64);
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item BLAZE_ROD = register("blaze_rod", 64);
    public static final Item REDSTONE = register("redstone", 64);
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", 64);
    public static final Item SLIME_BALL = register("slime_ball", 64);
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", 1);
    public static final Item DIAMOND_SWORD = register("diamond_sword", 1);
    public static final Item IRON_SWORD = register("iron_sword", 1);
    public static final Item BOW = register("bow", 1);
    public static final Item DIAMOND_PICKAXE = register("diamond_pickaxe", 1);
    public static final Item DIAMOND_CHESTPLATE = register("diamond_chestplate", 1);
    public static final Item BOOK = register("book", 64);

    private static Item register(String id, int maxStackSize) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), new Item(new Item.Properties().stacksTo(maxStackSize)));
    }
}
