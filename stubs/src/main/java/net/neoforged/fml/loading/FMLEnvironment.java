// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: the side this process plays.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    // Not final in the stand-in: the host or a test picks the side before loading.
    public static Dist dist = Dist.CLIENT;
}
