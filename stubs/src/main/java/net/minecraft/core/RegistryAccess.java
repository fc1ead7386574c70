// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: the server's registries.
package net.minecraft.core;

import java.util.Map;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess extends HolderLookup.Provider {
    // Stand-in: the registries by key.
    Map<ResourceKey<?>, Registry<?>> registryMap();

    @SuppressWarnings("unchecked")
    default <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> registry = registryMap().get(key);
        if (registry == null) {
            throw new IllegalStateException("Missing registry: " + key);
        }
        return (Registry<E>) registry;
    }
}
