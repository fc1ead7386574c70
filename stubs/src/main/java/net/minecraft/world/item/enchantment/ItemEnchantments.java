// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: an item stack's enchantments.
package net.minecraft.world.item.enchantment;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

public class ItemEnchantments {
    private final Map<Holder<Enchantment>, Integer> enchantments;

    public ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments) {
        this.enchantments = new LinkedHashMap<>(enchantments);
    }

    public Set<Holder<Enchantment>> keySet() { return enchantments.keySet(); }

    public int getLevel(Holder<Enchantment> enchantment) { return enchantments.getOrDefault(enchantment, 0); }
}
