// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: an advancement with its id.
package net.minecraft.advancements;

import java.util.Optional;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, Advancement value) {
    // Stand-in: builds one; title null: without display (as recipe unlocks are).
    public static AdvancementHolder of(String id, String title, AdvancementType type) {
        return new AdvancementHolder(ResourceLocation.parse(id), new Advancement(Optional.ofNullable(title).map(t -> new DisplayInfo(Component.literal(t), type))));
    }

    @Override
    public String toString() { return id.toString(); }
}
