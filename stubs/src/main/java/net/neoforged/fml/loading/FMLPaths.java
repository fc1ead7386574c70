// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: the game's folders.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config");

    private final String relative;
    private Path path;

    FMLPaths(String relative) {
        this.relative = relative;
        this.path = Path.of(relative).toAbsolutePath();
    }

    public static void loadAbsolutePaths(Path rootPath) {
        for (FMLPaths p : values()) {
            p.path = rootPath.toAbsolutePath().normalize().resolve(p.relative);
        }
    }

    public Path get() {
        return path;
    }
}
