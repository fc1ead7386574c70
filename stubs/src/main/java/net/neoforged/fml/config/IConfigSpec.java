// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a config specification.
package net.neoforged.fml.config;

import java.nio.file.Path;

public interface IConfigSpec {
    // Stand-in: reads the file, or writes it with the defaults when it is absent.
    void load(Path file);
}
