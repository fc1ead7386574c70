// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a level: flat ground up to y 63, set blocks, entities by UUID.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    /**
     * One instance is shared by all levels; the game builds one for each level from its
     * registries.
     */
    private static final DamageSources DAMAGE_SOURCES = new DamageSources();
    // Stand-in: the entities in this level by UUID.
    public final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    private final DimensionType dimensionType;
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.dimensionType = new DimensionType(dimension == NETHER);
    }

    private static ResourceKey<Level> key(String id) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(id));
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public boolean isClientSide() { return isClientSide; }

    public MinecraftServer getServer() { return null; }

    /**
     * Goes through getServer, which gives null unless a subclass overrides it, so this throws
     * then; the game's level keeps its own registry access.
     */
    public RegistryAccess registryAccess() { return getServer().registryAccess(); }

    public DamageSources damageSources() { return DAMAGE_SOURCES; }

    public long getGameTime() { return gameTime; }

    /**
     * Fixed for every dimension, the Nether included; the game takes both from the dimension type,
     * giving 0 and 256 in the Nether.
     */
    public int getMinBuildHeight() { return -64; }

    public int getMaxBuildHeight() { return 320; }

    public DimensionType dimensionType() { return dimensionType; }

    /**
     * Fixed here; the game reads the spawn point from the level's saved data.
     */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, 64, 0); }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        if (state != null) {
            return state;
        }
        int y = pos.getY();
        // Stand-in: the Nether also has a solid roof from y 123 to 127.
        if (dimensionType().hasCeiling() && y >= 123 && y <= 127) {
            return Blocks.STONE.defaultBlockState();
        }
        // Unset blocks come from a fixed flat layout: stone up to y 59, dirt from 60 to 62, grass
        // at 63 and air above; the game reads the loaded chunk.
        return (y > 63 || y < getMinBuildHeight() ? Blocks.AIR : y == 63 ? Blocks.GRASS_BLOCK : y >= 60 ? Blocks.DIRT : Blocks.STONE).defaultBlockState();
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // The flags are ignored, so no neighbour updates or client syncs happen; the game drives
        // those from them.
        if (pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight() || getBlockState(pos) == state) {
            return false;
        }
        blocks.put(pos.immutable(), state);
        return true;
    }

    // The first y above the highest counted block (WORLD_SURFACE: any, else those with collision).
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Every type but the two surface ones counts only blocks with collision, so fluids never
        // count; the game's MOTION_BLOCKING also counts fluids.
        boolean anyBlock = type == Heightmap.Types.WORLD_SURFACE || type == Heightmap.Types.WORLD_SURFACE_WG;
        int y = getMaxBuildHeight() - 1;
        for (BlockPos p = new BlockPos(x, y, z); y >= getMinBuildHeight(); p = new BlockPos(x, --y, z)) {
            BlockState state = getBlockState(p);
            if (anyBlock ? !state.isAir() : !state.getCollisionShape(this, p).isEmpty()) {
                break;
            }
        }
        return y + 1;
    }

    /**
     * Does nothing here; on a server the game sends the sound to nearby players.
     */
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved() || entities.containsKey(entity.getUUID())
                || NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) {
            return false;
        }
        entities.put(entity.getUUID(), entity);
        return true;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) {
                found.add(type.cast(e));
            }
        }
        return found;
    }
}
