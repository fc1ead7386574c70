// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: an item kind.
package net.minecraft.world.item;

public class Item {
    private final int maxStackSize;

    public Item(Item.Properties properties) {
        maxStackSize = properties.maxStackSize;
    }

    public int getDefaultMaxStackSize() { return maxStackSize; }

    public static class Properties {
        private int maxStackSize = 64;

        public Properties stacksTo(int maxStackSize) {
            this.maxStackSize = maxStackSize;
            return this;
        }
    }
}
