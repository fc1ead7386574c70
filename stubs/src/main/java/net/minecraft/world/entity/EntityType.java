// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: entity kinds: a vanilla set and the spore mod's ids (mobs as plain Mob).
package net.minecraft.world.entity;

import java.util.Optional;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Registers each kind in the built-in entity-type registry with a factory and a size; Minecraft's
 * EntityType also carries a mob category, eye height and other builder settings.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", null, 0.6F, 1.8F, 20.0F);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F, 0.0F);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", LightningBolt::new, 0.0F, 0.0F, 0.0F);
    public static final EntityType<Mob> ZOMBIE = mob("zombie", 0.6F, 1.95F, 20.0F);
    public static final EntityType<Mob> SKELETON = mob("skeleton", 0.6F, 1.99F, 20.0F);
    public static final EntityType<Mob> CREEPER = mob("creeper", 0.6F, 1.7F, 20.0F);
    public static final EntityType<Mob> SPIDER = mob("spider", 1.4F, 0.9F, 16.0F);
    public static final EntityType<Mob> ENDERMAN = mob("enderman", 0.6F, 2.9F, 40.0F);
    public static final EntityType<Mob> BLAZE = mob("blaze", 0.6F, 1.8F, 20.0F);
    public static final EntityType<Mob> RAVAGER = mob("ravager", 1.95F, 2.2F, 100.0F);
    public static final EntityType<Mob> WARDEN = mob("warden", 0.9F, 2.9F, 500.0F);
    public static final EntityType<Mob> WITHER = mob("wither", 0.9F, 3.5F, 300.0F);
    public static final EntityType<Mob> ENDER_DRAGON = mob("ender_dragon", 16.0F, 8.0F, 200.0F);
    public static final EntityType<Mob> PIG = mob("pig", 0.9F, 0.9F, 10.0F);
    public static final EntityType<Mob> COW = mob("cow", 0.9F, 1.4F, 10.0F);
    public static final EntityType<Mob> VILLAGER = mob("villager", 0.6F, 1.95F, 20.0F);

    static {
        mob("spore:proto", 1.2F, 2.5F, 100.0F);
        mob("spore:vigil", 0.6F, 1.6F, 14.0F);
        mob("spore:delusioner", 0.6F, 1.95F, 20.0F);
        mob("spore:braurei", 0.8F, 1.8F, 30.0F);
        mob("spore:spitter", 0.6F, 1.6F, 20.0F);
        mob("spore:knight", 0.8F, 2.2F, 40.0F);
        mob("spore:vanguard", 1.0F, 2.2F, 50.0F);
        mob("spore:leaper", 0.8F, 1.2F, 20.0F);
        mob("spore:braiomil", 1.2F, 2.4F, 60.0F);
        mob("spore:sieger", 3.0F, 4.0F, 200.0F);
    }

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    // Stand-in: the default max health of its living entities.
    final float maxHealth;

    private EntityType(EntityFactory<T> factory, float width, float height, float maxHealth) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
    }

    private static <T extends Entity> EntityType<T> register(String id, EntityFactory<T> factory, float width, float height, float maxHealth) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.parse(id), new EntityType<>(factory, width, height, maxHealth));
    }

    private static EntityType<Mob> mob(String id, float width, float height, float maxHealth) {
        return register(id, Mob::new, width, height, maxHealth);
    }

    public T create(Level level) {
        return factory == null ? null : factory.create(this, level);
    }

    public static Optional<Entity> create(CompoundTag tag, Level level) {
        Optional<Entity> entity = BuiltInRegistries.ENTITY_TYPE.getOptional(ResourceLocation.parse(tag.getString("id"))).map(t -> t.create(level));
        entity.ifPresent(e -> e.load(tag));
        return entity;
    }

    public float getWidth() { return width; }

    public float getHeight() { return height; }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
