// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: the sounds in use.
package net.minecraft.sounds;

/**
 * Each constant is a bare SoundEvent with no location and no registry entry, unlike Minecraft's,
 * which are registered with their sound's ResourceLocation.
 */
public class SoundEvents {
    public static final SoundEvent PLAYER_HURT = new SoundEvent();
    public static final SoundEvent HONEY_DRINK = new SoundEvent();
    public static final SoundEvent SLIME_SQUISH = new SoundEvent();
    public static final SoundEvent SCULK_SHRIEKER_SHRIEK = new SoundEvent();
    public static final SoundEvent WARDEN_HEARTBEAT = new SoundEvent();
    public static final SoundEvent PLAYER_LEVELUP = new SoundEvent();
    public static final SoundEvent GENERIC_EAT = new SoundEvent();
    public static final SoundEvent VILLAGER_NO = new SoundEvent();
    public static final SoundEvent ENCHANTMENT_TABLE_USE = new SoundEvent();
    public static final SoundEvent EVOKER_CAST_SPELL = new SoundEvent();
    public static final SoundEvent TOTEM_USE = new SoundEvent();
    public static final SoundEvent WARDEN_SONIC_BOOM = new SoundEvent();
    public static final SoundEvent END_PORTAL_SPAWN = new SoundEvent();
    public static final SoundEvent WITCH_THROW = new SoundEvent();
    public static final SoundEvent SPLASH_POTION_BREAK = new SoundEvent();
    public static final SoundEvent ROOTED_DIRT_BREAK = new SoundEvent();
    public static final SoundEvent SCULK_BLOCK_BREAK = new SoundEvent();
    public static final SoundEvent WITHER_SPAWN = new SoundEvent();
    public static final SoundEvent ENDER_DRAGON_GROWL = new SoundEvent();
}
