// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: an NBT compound (values kept as Java objects).
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Object> tags = new HashMap<>();

    public Set<String> getAllKeys() { return tags.keySet(); }

    /**
     * Returns the previous value only if it was itself a Tag, so a key first set with putInt or
     * another typed setter gives null here, where the game returns the replaced IntTag or other
     * tag.
     */
    public Tag put(String key, Tag tag) { return tags.put(key, tag) instanceof Tag old ? old : null; }

    public boolean contains(String key) { return tags.containsKey(key); }

    public void putBoolean(String key, boolean v) { tags.put(key, v); }

    public void putInt(String key, int v) { tags.put(key, v); }

    public void putLong(String key, long v) { tags.put(key, v); }

    public void putFloat(String key, float v) { tags.put(key, v); }

    public void putDouble(String key, double v) { tags.put(key, v); }

    public void putString(String key, String v) { tags.put(key, v); }

    public void putUUID(String key, UUID v) { tags.put(key, v); }

    private Number number(String key) { return tags.get(key) instanceof Number n ? n : 0; }

    /**
     * Booleans are held apart from numbers here: getBoolean on an int 1 gives false and getInt on
     * a stored true gives 0, unlike the game, which stores booleans as bytes and reads them both
     * ways.
     */
    public boolean getBoolean(String key) { return tags.get(key) instanceof Boolean b && b; }

    public int getInt(String key) { return number(key).intValue(); }

    public long getLong(String key) { return number(key).longValue(); }

    public float getFloat(String key) { return number(key).floatValue(); }

    public double getDouble(String key) { return number(key).doubleValue(); }

    public String getString(String key) { return tags.get(key) instanceof String s ? s : ""; }

    public boolean hasUUID(String key) { return tags.get(key) instanceof UUID; }

    public UUID getUUID(String key) { return (UUID) tags.get(key); }

    public CompoundTag getCompound(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    @Override
    public String toString() { return tags.toString(); }
}
