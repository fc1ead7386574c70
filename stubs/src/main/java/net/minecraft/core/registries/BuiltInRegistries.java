// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: the built-in registries.
package net.minecraft.core.registries;

import java.util.Objects;
import net.minecraft.core.Registry;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>("item", "air");
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>("entity_type", "pig");
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>("mob_effect", null);
    public static final Registry<Attribute> ATTRIBUTE = new Registry<>("attribute", null);

    static {
        // Fills them, whichever class is touched first.
        Objects.hash(Items.AIR, EntityType.PIG, MobEffects.REGENERATION, Attributes.MAX_HEALTH);
    }
}
