// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: an enchantment: max level, supported items, exclusive set.
package net.minecraft.world.item.enchantment;

import java.util.List;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

public class Enchantment {
    private final int maxLevel;
    private final List<String> supportedSuffixes;
    private final Set<String> exclusiveSet;

    // Stand-in: items supported by id suffix (the game uses item tags); exclusiveSet holds ids.
    public Enchantment(int maxLevel, List<String> supportedSuffixes, Set<String> exclusiveSet) {
        this.maxLevel = maxLevel;
        this.supportedSuffixes = supportedSuffixes;
        this.exclusiveSet = exclusiveSet;
    }

    public int getMaxLevel() { return maxLevel; }

    public boolean isSupportedItem(ItemStack stack) {
        // Any id ending in "bow", a crossbow included, counts as a bow here; the game's bow tag
        // holds only the bow.
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        return supportedSuffixes.stream().anyMatch(path::endsWith);
    }

    public static boolean areCompatible(Holder<Enchantment> a, Holder<Enchantment> b) {
        return !a.equals(b) && !a.value().excludes(b) && !b.value().excludes(a);
    }

    private boolean excludes(Holder<Enchantment> other) {
        return other.unwrapKey().filter(k -> exclusiveSet.contains(k.location().getPath())).isPresent();
    }

    // Stand-in: the game loads these from data packs.
    public static void bootstrap(Registry<Enchantment> registry) {
        List<String> melee = List.of("_sword", "_axe");
        List<String> durable = List.of("_sword", "_axe", "_pickaxe", "_shovel", "_hoe", "_helmet", "_chestplate", "_leggings", "_boots", "bow");
        // Protection excludes nothing here; in the game it cannot go with fire, blast or
        // projectile protection, none of which are registered.
        register(registry, "protection", 4, List.of("_helmet", "_chestplate", "_leggings", "_boots"));
        // The game's exclusive set for these also holds bane of arthropods, which is not
        // registered here.
        register(registry, "sharpness", 5, melee, "sharpness", "smite");
        register(registry, "smite", 5, melee, "sharpness", "smite");
        register(registry, "fire_aspect", 2, List.of("_sword"));
        register(registry, "looting", 3, List.of("_sword"));
        register(registry, "efficiency", 5, List.of("_pickaxe", "_axe", "_shovel", "_hoe"));
        register(registry, "unbreaking", 3, durable);
        register(registry, "power", 5, List.of("bow"));
        register(registry, "infinity", 1, List.of("bow"), "infinity", "mending");
        register(registry, "mending", 1, durable, "infinity", "mending");
    }

    private static void register(Registry<Enchantment> registry, String id, int maxLevel, List<String> supported, String... exclusive) {
        Registry.register(registry, ResourceLocation.withDefaultNamespace(id), new Enchantment(maxLevel, supported, Set.of(exclusive)));
    }
}
