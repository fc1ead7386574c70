// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a player's inventory menu; broadcastChanges sends the changed slots to a ServerPlayer's connection.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

// The game declares slots, containerId, incrementStateId and broadcastChanges in AbstractContainerMenu.
public class InventoryMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId = 0;
    private final List<ItemStack> lastSlots = new ArrayList<>();
    private final Player owner;
    private int stateId;

    // Menu slots: 0 result, 1-4 crafting, 5-8 armour, 9-35 main, 36-44 hotbar, 45 off hand.
    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        this.owner = owner;
        SimpleContainer crafting = new SimpleContainer(5);
        for (int i = 0; i < 46; i++) {
            slots.add(i < 5 ? new Slot(crafting, i, 0, 0) : new Slot(inventory, i < 9 ? 44 - i : i < 36 ? i : i < 45 ? i - 36 : 40, 0, 0));
            lastSlots.add(ItemStack.EMPTY);
        }
    }

    public int incrementStateId() {
        stateId = stateId + 1 & 32767;
        return stateId;
    }

    public void broadcastChanges() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i).getItem();
            if (!ItemStack.matches(lastSlots.get(i), stack)) {
                lastSlots.set(i, stack.copy());
                if (owner instanceof ServerPlayer player) {
                    player.connection.send(new ClientboundContainerSetSlotPacket(containerId, incrementStateId(), i, stack));
                }
            }
        }
    }
}
