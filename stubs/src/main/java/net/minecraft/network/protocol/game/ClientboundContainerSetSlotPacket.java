// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a slot update.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.ItemStack;

public record ClientboundContainerSetSlotPacket(int containerId, int stateId, int slot, ItemStack itemStack) implements Packet<Object> {
    public ClientboundContainerSetSlotPacket {
        itemStack = itemStack.copy();
    }
}
