// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: what a payload handler is given.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
}
