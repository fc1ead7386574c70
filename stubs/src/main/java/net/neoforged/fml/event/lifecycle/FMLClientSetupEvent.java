// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: client setup.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ModLifecycleEvent {
}
