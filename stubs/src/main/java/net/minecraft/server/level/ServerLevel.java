// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a server level: ticks, game time, saved data.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    // Stand-in: dir is the level's folder (saved data in dir/data).
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Path dir) {
        super(dimension, false);
        this.server = server;
        dataStorage = new DimensionDataStorage(dir.resolve("data"), server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() { return server; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    // Stand-in: sets the game time (also for tests).
    public void setGameTime(long gameTime) { this.gameTime = gameTime; }

    public Entity getEntity(UUID id) { return entities.get(id); }

    public List<ServerPlayer> players() {
        return entities.values().stream().filter(ServerPlayer.class::isInstance).map(ServerPlayer.class::cast).toList();
    }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        return count;
    }

    // Stand-in for tick(BooleanSupplier): game time + 1, then every entity ticks.
    public void tick() {
        gameTime++;
        for (Entity e : new ArrayList<>(entities.values())) {
            if (!e.isRemoved()) {
                e.tick();
            }
        }
    }
}
