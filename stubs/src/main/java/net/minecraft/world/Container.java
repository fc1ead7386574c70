// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: slots holding item stacks.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container {
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack stack);
}
