// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: the game event bus.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    // Not final in the stand-in: each StandInHost start builds a fresh bus.
    public static IEventBus EVENT_BUS = BusBuilder.builder().build();
}
