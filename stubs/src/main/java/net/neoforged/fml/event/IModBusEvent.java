// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: marks events of a mod's own bus.
package net.neoforged.fml.event;

public interface IModBusEvent {
}
