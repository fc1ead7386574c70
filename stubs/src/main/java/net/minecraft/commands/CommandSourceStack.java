// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: who runs a command.
package net.minecraft.commands;

import net.minecraft.server.level.ServerLevel;

// Stand-in: keeps no state, as the recorded commands run nowhere.
public class CommandSourceStack {
    public CommandSourceStack withLevel(ServerLevel level) { return this; }

    public CommandSourceStack withPermission(int permission) { return this; }

    public CommandSourceStack withSuppressedOutput() { return this; }
}
