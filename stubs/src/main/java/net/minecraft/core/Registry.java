// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a registry of ids to values (a class here, an interface in the game).
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final ResourceKey<Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new HashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    // Stand-in: get and getKey fall back to defaultKey (may be null) as defaulted registries do.
    public Registry(String name, String defaultKey) {
        this.key = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace(name));
        this.defaultKey = defaultKey == null ? null : ResourceLocation.withDefaultNamespace(defaultKey);
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceLocation id, T value) {
        registerForHolder(registry, id, value);
        return value;
    }

    public static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceLocation id, T value) {
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(registry.key, id), value);
        // A repeated id or value silently replaces the earlier entry in this stub, whereas the
        // game's MappedRegistry rejects a duplicate key with an IllegalStateException.
        registry.byId.put(id, ref);
        registry.byValue.put(value, ref);
        return ref;
    }

    public ResourceLocation getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref.key().location() : defaultKey;
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = byId.getOrDefault(id, byId.get(defaultKey));
        return ref == null ? null : ref.value();
    }

    public Optional<T> getOptional(ResourceLocation id) { return getHolder(id).map(Holder::value); }

    public boolean containsKey(ResourceLocation id) { return byId.containsKey(id); }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byId.get(id)); }
}
