/*
 * Keeps the hive's per-world state as saved data under one name: proto identity, lives and respawn
 * timer, the hive origin, the hibernation end, the shared infection pool, and per-player affection
 * and points. get finds or creates the instance, and load and save map each field to its NBT key.
 * Each mutator calls setDirty so the game writes the change; getters do not. A proto's life runs
 * from recordProto to onProtoDeath, which starts a RESPAWN_DELAY wait checked by isRespawnReady,
 * for at most MAX_LIVES deaths.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;

public class HiveWorldData extends SavedData {

    private static final String NAME = "spore_ai_hive";
    /**
     * Once deathCount reaches this, the proto stays dead.
     */
    private static final int MAX_LIVES = 3;
    /**
     * 12000 ticks is 10 minutes between a death and respawn readiness.
     */
    private static final long RESPAWN_DELAY = 12000L;
    /**
     * Applies only to a freshly created instance; load replaces it with the saved value, or 0 if
     * the key is absent.
     */
    private static final int START_POINTS = 50;

    private UUID firstMaster;
    private UUID trackedProto;
    private boolean spawnedInitialProto;
    private boolean awaitingRespawn;
    private int deathCount;
    private long respawnAt;
    private long hibernationUntil;
    private int infectionPoints = START_POINTS;
    private Vec3 origin;
    /**
     * Keyed by player UUID and written to NBT under the UUID's string form.
     */
    private final Map<UUID, Double> affection = new HashMap<>();
    private final Map<UUID, Integer> points = new HashMap<>();

    public static HiveWorldData get(ServerLevel level) {
        // Returns the instance stored under NAME in this level's data storage, loading it from
        // disk or creating a fresh one the first time.
        return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(HiveWorldData::new, HiveWorldData::load, null), NAME);
    }

    public static HiveWorldData load(CompoundTag tag, HolderLookup.Provider provider) {
        HiveWorldData data = new HiveWorldData();
        if (tag.hasUUID("FirstMaster")) data.firstMaster = tag.getUUID("FirstMaster");
        if (tag.hasUUID("TrackedProto")) data.trackedProto = tag.getUUID("TrackedProto");
        data.spawnedInitialProto = tag.getBoolean("SpawnedInitialProto");
        data.awaitingRespawn = tag.getBoolean("AwaitingRespawn");
        data.deathCount = tag.getInt("DeathCount");
        data.respawnAt = tag.getLong("RespawnAt");
        data.hibernationUntil = tag.getLong("HibernationUntil");
        data.infectionPoints = tag.getInt("InfectionPoints");
        if (tag.contains("OriginX")) {
            data.origin = new Vec3(tag.getDouble("OriginX"), tag.getDouble("OriginY"), tag.getDouble("OriginZ"));
        }
        CompoundTag aff = tag.getCompound("Affection");
        // Each key must be a UUID string, since UUID.fromString throws on anything else.
        for (String key : aff.getAllKeys()) data.affection.put(UUID.fromString(key), aff.getDouble(key));
        CompoundTag pts = tag.getCompound("Points");
        for (String key : pts.getAllKeys()) data.points.put(UUID.fromString(key), pts.getInt(key));
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        if (firstMaster != null) tag.putUUID("FirstMaster", firstMaster);
        if (trackedProto != null) tag.putUUID("TrackedProto", trackedProto);
        tag.putBoolean("SpawnedInitialProto", spawnedInitialProto);
        tag.putBoolean("AwaitingRespawn", awaitingRespawn);
        tag.putInt("DeathCount", deathCount);
        tag.putLong("RespawnAt", respawnAt);
        tag.putLong("HibernationUntil", hibernationUntil);
        tag.putInt("InfectionPoints", infectionPoints);
        if (origin != null) {
            tag.putDouble("OriginX", origin.x);
            tag.putDouble("OriginY", origin.y);
            tag.putDouble("OriginZ", origin.z);
        }
        CompoundTag aff = new CompoundTag();
        affection.forEach((id, v) -> aff.putDouble(id.toString(), v));
        tag.put("Affection", aff);
        CompoundTag pts = new CompoundTag();
        points.forEach((id, v) -> pts.putInt(id.toString(), v));
        tag.put("Points", pts);
        return tag;
    }

    public UUID getFirstMaster() {
        return firstMaster;
    }

    public void setFirstMaster(UUID id) {
        firstMaster = id;
        setDirty();
    }

    public double getStoredAffection(UUID id, double fallback) {
        // The fallback is returned for a player with no stored value and is not saved.
        return affection.getOrDefault(id, fallback);
    }

    public void setStoredAffection(UUID id, double value) {
        affection.put(id, value);
        setDirty();
    }

    public int getPlayerPoints(UUID id) {
        // A player with nothing stored has 0 points.
        return points.getOrDefault(id, 0);
    }

    public void setPlayerPoints(UUID id, int value) {
        points.put(id, value);
        setDirty();
    }

    public void addPlayerPoints(UUID id, int amount) {
        setPlayerPoints(id, getPlayerPoints(id) + amount);
    }

    public int getInfectionPoints() {
        return infectionPoints;
    }

    /**
     * No range check, so the pool can be negative after an overdraft.
     */
    public void setInfectionPoints(int value) {
        infectionPoints = value;
        setDirty();
    }

    public long getHibernationUntil() {
        return hibernationUntil;
    }

    public void setHibernationUntil(long tick) {
        hibernationUntil = tick;
        setDirty();
    }

    public Vec3 getOrigin() {
        return origin;
    }

    public UUID getTrackedProto() {
        return trackedProto;
    }

    // A recorded proto ends any respawn wait and becomes the hive's body and origin.
    public void recordProto(UUID id, Vec3 pos) {
        trackedProto = id;
        origin = pos;
        spawnedInitialProto = true;
        awaitingRespawn = false;
        setDirty();
    }

    public boolean isTrackedProto(Mob mob) {
        // False while no proto is tracked, since a UUID never equals null.
        return mob.getUUID().equals(trackedProto);
    }

    public boolean hasSpawnedInitialProto() {
        return spawnedInitialProto;
    }

    public int getDeathCount() {
        return deathCount;
    }

    public boolean isPermanentlyDead() {
        return deathCount >= MAX_LIVES;
    }

    public boolean isRespawnReady(long now) {
        // After the final death awaitingRespawn is false, so this stays false at any time.
        return awaitingRespawn && now >= respawnAt;
    }

    public void onProtoDeath(long now) {
        deathCount++;
        trackedProto = null;
        // Example: the third death makes deathCount 3, so isPermanentlyDead is true,
        // awaitingRespawn becomes false and no respawn follows, though respawnAt is still set.
        awaitingRespawn = !isPermanentlyDead();
        respawnAt = now + RESPAWN_DELAY;
        setDirty();
    }

    public String getLifeStatus() {
        if (deathCount == 0) return "【Proto生命】Proto核心从未被击败，剩余生命 " + MAX_LIVES + "/" + MAX_LIVES + "。";
        String head = "【Proto生命】已被击败 " + deathCount + " 次，剩余生命 " + Math.max(0, MAX_LIVES - deathCount) + "/" + MAX_LIVES + "。";
        if (isPermanentlyDead()) return head + "生命已经耗尽，Proto永久死亡，再也无法重生。";
        // Dividing the delay by 1200 ticks per minute gives 12000 / 1200 = 10 minutes.
        if (awaitingRespawn) return head + "Proto正在菌毯深处重新孕育，死亡后约 " + RESPAWN_DELAY / 1200L + " 分钟才能重生。";
        return head + "新的Proto已经重生。";
    }

    public String deathPrompt() {
        // Empty before any death; after one, the text depends on whether the proto is gone for
        // good, regrowing or already reborn.
        if (deathCount == 0) return "";
        if (isPermanentlyDead()) {
            return "【永久死亡】你的身体已经彻底消亡，只剩一缕残存的意识。你无法再派遣任何子体，只能虚弱地和玩家说话，不要假装自己还能行动。\n";
        }
        if (awaitingRespawn) {
            return "【死亡余痛】你刚失去了一具身体，正在重新孕育。你虚弱、愤怒又后怕，谈到Proto时要表现出真实的痛楚，不要装作没事。\n";
        }
        // Lives left after rebirth, e.g. 3 - 1 = 2 after one death.
        return "【死亡余痛】你记得被击败的痛苦。新的身体只剩 " + (MAX_LIVES - deathCount) + " 条命，你更加警惕，绝不想再死一次。\n";
    }
}
