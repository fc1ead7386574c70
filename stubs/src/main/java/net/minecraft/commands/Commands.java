// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: the command dispatcher (records the commands, runs none).
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.List;

public class Commands {
    // Stand-in: every command passed in.
    public final List<String> performed = new ArrayList<>();

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        performed.add(command);
    }
}
