// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: the server: an overworld and a nether, tasks, ticks, saving.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Holds just an overworld and a nether, and keeps each one's game time and Mob entities under its
 * own key in world/level.dat, whereas Minecraft also has the End and saves chunks and all entities
 * in region files.
 */
public class MinecraftServer {
    private final Path worldDir;
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Commands commands = new Commands();

    // Stand-in: reads game time and mobs back from gameDir/world/level.dat, if present.
    public MinecraftServer(Path gameDir) {
        worldDir = gameDir.resolve("world");
        Registry<Enchantment> enchantments = new Registry<>("enchantment", null);
        Enchantment.bootstrap(enchantments);
        Map<ResourceKey<?>, Registry<?>> registries = Map.of(Registries.ENCHANTMENT, enchantments);
        registryAccess = () -> registries;
        levels.put(Level.OVERWORLD, new ServerLevel(this, Level.OVERWORLD, worldDir));
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER, worldDir.resolve("DIM-1")));
        CompoundTag saved = NbtIo.read(worldDir.resolve("level.dat"));
        for (ServerLevel level : levels.values()) {
            CompoundTag tag = saved == null ? new CompoundTag() : saved.getCompound(level.dimension().location().toString());
            CompoundTag mobs = tag.getCompound("Mobs");
            level.setGameTime(tag.getLong("Time"));
            for (String id : mobs.getAllKeys()) {
                EntityType.create(mobs.getCompound(id), level).filter(e -> !NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, level, true)).isCanceled())
                        .ifPresent(e -> level.entities.put(e.getUUID(), e));
            }
        }
    }

    public RegistryAccess registryAccess() { return registryAccess; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack();
    }

    /**
     * The task is always queued until the next tickServer, even when called on the server's own
     * thread, where Minecraft runs it at once.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    // Stand-in for tickServer(BooleanSupplier).
    public void tickServer() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            try {
                task.run();
            } catch (RuntimeException e) {
                System.err.println("Error executing task: " + e);
            }
        }
        levels.values().forEach(ServerLevel::tick);
        // Only PlayerTickEvent.Post is posted, once per player after every level has ticked,
        // whereas NeoForge fires Pre and Post from within each player's own tick.
        for (ServerPlayer player : List.copyOf(playerList.getPlayers())) {
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
        }
    }

    // Saved data, game time and mobs (no other entities) under gameDir/world.
    public void stopServer() {
        CompoundTag saved = new CompoundTag();
        for (ServerLevel level : levels.values()) {
            CompoundTag tag = new CompoundTag();
            CompoundTag mobs = new CompoundTag();
            for (Entity e : level.entities.values()) {
                if (e instanceof Mob) {
                    CompoundTag t = new CompoundTag();
                    e.save(t);
                    mobs.put(e.getUUID().toString(), t);
                }
            }
            tag.putLong("Time", level.getGameTime());
            tag.put("Mobs", mobs);
            saved.put(level.dimension().location().toString(), tag);
            level.getDataStorage().save();
        }
        NbtIo.write(saved, worldDir.resolve("level.dat"));
    }
}
