// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: loading stage events on the mod bus.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModLifecycleEvent extends Event implements IModBusEvent {
}
