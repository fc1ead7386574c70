// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: the renderer; records item activations (the totem animation).
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

public class GameRenderer {
    // Stand-in: every item whose activation was shown, in order.
    public final List<ItemStack> itemActivations = new ArrayList<>();

    public void displayItemActivation(ItemStack stack) {
        itemActivations.add(stack);
    }
}
