// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a level's saved data, in <level folder>/data/<name>.dat.
package net.minecraft.world.level.storage;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = (T) cache.get(name);
        if (data == null) {
            CompoundTag tag = NbtIo.read(dataFolder.resolve(name + ".dat"));
            // Applies no data fixing with factory.type(), unlike Minecraft, which upgrades old
            // saves first.
            data = tag != null ? factory.deserializer().apply(tag.getCompound("data"), registries) : factory.constructor().get();
            cache.put(name, data);
        }
        return data;
    }

    // Writes the data marked dirty.
    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                // No DataVersion is written beside data, unlike Minecraft's saved files.
                CompoundTag tag = new CompoundTag();
                tag.put("data", data.save(new CompoundTag(), registries));
                NbtIo.write(tag, dataFolder.resolve(name + ".dat"));
                data.setDirty(false);
            }
        });
    }
}
