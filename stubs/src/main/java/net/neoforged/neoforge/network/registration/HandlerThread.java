// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: the thread a payload handler runs on.
package net.neoforged.neoforge.network.registration;

public enum HandlerThread { MAIN, NETWORK }
