/*
 * Runs the hive's server-side decisions from one shared instance. initialize loads the world's
 * saved HiveWorldData, and from then on the class keeps the proto spawned, reports the hive origin
 * and point balance, and carries out named actions against a player. observe turns events into
 * alarm and caution levels. executeAction reads them back: alarm adds defenders and caution widens
 * the gap between hostile actions, and both are forgotten once MEMORY_TICKS old. Units and
 * mycelium are paid from the shared infection pool through deploy and infect, and pickUnit prefers
 * a unit the pool can afford. initialize must run before any method that reads data.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

public final class HiveBrain {

    /**
     * Alarm, caution and the loaded data live here for the server session and are reset by
     * initialize.
     */
    public static final HiveBrain INSTANCE = new HiveBrain();

    /**
     * Lowest total balance an overdraft may leave in tryDeductCombinedPoints.
     */
    private static final int OVERDRAFT_FLOOR = -500;
    /**
     * Base gap in ticks between hostile actions (600 ticks = 30 s at 20 ticks per second),
     * multiplied by one plus the current caution.
     */
    private static final long HOSTILE_GAP = 600L;
    /**
     * Alarm and caution count only while their last raise is at most this many ticks old (6000 = 5
     * minutes).
     */
    private static final long MEMORY_TICKS = 6000L;
    /**
     * Tried in order for an unmatched role, highest cost first (25, 20, 15, 15, 5), so the first
     * affordable one wins.
     */
    private static final String[] ANY_UNITS = {"spore:sieger", "spore:knight", "spore:spitter", "spore:leaper", "spore:vigil"};
    private static final String[] TAUNTS = {
            "……我一直在看着你。",
            "你跑不掉的，菌丝早就爬到你脚下了。",
            "听见了吗？那是我的心跳。"
    };

    /**
     * Every action is skipped while game time is below this tick; initialize loads it from the
     * saved data.
     */
    public long hibernationUntil;
    public long calamityCooldownUntil;

    private HiveWorldData data;
    // Raised by attacks on the proto: extra defenders for FORTIFY and REINFORCE.
    private int alarm;
    /**
     * Tick of the last alarm raise; alarm is read through recent, so a stale level counts as zero.
     */
    private long alarmTick;
    // Raised by powerful spores lost to a player: longer gaps between hostile actions.
    private int caution;
    private long cautionTick;

    /**
     * Snapshot built by state for one player: hive position, hibernation end and the pool's points
     * at the time of the call.
     */
    public static final class BrainState {
        public double protoX, protoY, protoZ;
        public long hibernationUntil;
        public int infectionPoints;
    }

    private HiveBrain() {
    }

    /**
     * Alarm, caution and the calamity cooldown are not stored in the saved data, so a restart
     * clears them.
     */
    public void initialize(MinecraftServer server) {
        data = HiveWorldData.get(server.overworld());
        hibernationUntil = data.getHibernationUntil();
        calamityCooldownUntil = 0L;
        alarm = 0;
        caution = 0;
    }

    public void ensureProto(MinecraftServer server) {
        ServerLevel level = server.overworld();
        // Spawns only if no proto has ever existed or a respawn wait has ended; after the last
        // life awaitingRespawn stays false, so nothing comes back.
        if (data.hasSpawnedInitialProto() && !data.isRespawnReady(level.getGameTime())) {
            return;
        }
        Vec3 at = data.getOrigin();
        // First spawn without an origin goes 24 blocks along +x from world spawn, centred on the
        // block; y 0 is replaced by the surface height in spawn.
        if (at == null) {
            BlockPos spawn = level.getSharedSpawnPos();
            at = new Vec3(spawn.getX() + 24.5, 0, spawn.getZ() + 0.5);
        }
        // A join refused by the gate leaves nothing recorded, so the next check tries again.
        Mob proto = spawn(level, "spore:proto", at.x, at.z);
        if (proto != null) {
            data.recordProto(proto.getUUID(), proto.position());
        }
    }

    public Vec3 getHiveOrigin(ServerPlayer player) {
        UUID id = data.getTrackedProto();
        // The proto is looked up in the overworld whatever level the player stands in; a dead or
        // unloaded proto falls through to the saved origin, then to world spawn.
        Entity proto = id == null ? null : player.server.overworld().getEntity(id);
        if (proto != null && proto.isAlive()) {
            return proto.position();
        }
        Vec3 origin = data.getOrigin();
        return origin != null ? origin : Vec3.atBottomCenterOf(player.server.overworld().getSharedSpawnPos());
    }

    public BrainState state(ServerPlayer player) {
        BrainState s = new BrainState();
        Vec3 origin = getHiveOrigin(player);
        s.protoX = origin.x;
        s.protoY = origin.y;
        s.protoZ = origin.z;
        s.hibernationUntil = hibernationUntil;
        s.infectionPoints = infectionPoints();
        return s;
    }

    public int infectionPoints() {
        return data.getInfectionPoints();
    }

    public void addInfectionPoints(int amount) {
        // No floor or cap, so a negative amount can push the pool below zero.
        data.setInfectionPoints(data.getInfectionPoints() + amount);
    }

    // Same tiers as the controller's spore danger, five points per tier step.
    public int getDeploymentCost(String entityId) {
        // Matches by substring, so any id containing "sieger" costs 25; ids matching no tier cost
        // 5.
        String id = entityId.toLowerCase(Locale.ROOT);
        if (id.contains("sieger") || id.contains("calamity")) return 25;
        if (id.contains("knight") || id.contains("vanguard") || id.contains("braiomil") || id.contains("braurei") || id.contains("delusioner")) return 20;
        if (id.contains("leaper") || id.contains("spitter")) return 15;
        return 5;
    }

    // Below 150 affection only the hive pays; from 150 the hive's pool goes first, then the
    // player's stored points. An overdraft may not take the balance below OVERDRAFT_FLOOR.
    public boolean tryDeductCombinedPoints(ServerPlayer player, int amount, boolean allowOverdraft, double affection) {
        boolean combined = affection >= 150.0;
        int hive = data.getInfectionPoints();
        int own = combined ? data.getPlayerPoints(player.getUUID()) : 0;
        // Widened to long so the sum cannot overflow. Example with hive 10, own 30, amount 60: 10
        // + 30 - 60 = -20, allowed with overdraft (≥ -500) and refused without (< 0).
        if ((long) hive + own - amount < (allowOverdraft ? OVERDRAFT_FLOOR : 0)) {
            return false;
        }
        // In combined mode the hive gives at most its positive balance: hive 10, amount 60 takes
        // 10 from the hive and 50 from the player, leaving own 30 - 50 = -20. Otherwise the hive
        // pays everything and may go negative.
        int fromHive = combined ? Math.min(amount, Math.max(0, hive)) : amount;
        data.setInfectionPoints(hive - fromHive);
        if (fromHive < amount) {
            data.setPlayerPoints(player.getUUID(), own - (amount - fromHive));
        }
        return true;
    }

    /**
     * Only proto damage or death and powerful-spore kills change state; a level older than
     * MEMORY_TICKS restarts from zero before it is raised.
     */
    public void observe(ServerPlayer player, HiveEvent event) {
        long t = event.gameTime();
        switch (event.type()) {
            case PROTO_DAMAGED, PROTO_HEAVILY_DAMAGED, PROTO_DIED -> {
                // Plain damage adds 1, heavy damage or death adds 2, capped at 4: two heavy hits
                // within 5 minutes give 0 + 2 + 2 = 4.
                alarm = Math.min(4, recent(alarm, alarmTick, t) + (event.type() == HiveEvent.Type.PROTO_DAMAGED ? 1 : 2));
                alarmTick = t;
            }
            case PLAYER_KILLED_POWERFUL_SPORE -> {
                // Each loss adds 1 up to 3, so the hostile gap can grow to 600 × 4 = 2400 ticks.
                caution = Math.min(3, recent(caution, cautionTick, t) + 1);
                cautionTick = t;
            }
            default -> {
            }
        }
    }

    /**
     * Unknown actions do nothing. Hostile actions are recorded only when they succeed, so a failed
     * attempt does not restart the wait.
     */
    public void executeAction(ServerPlayer player, String action, String role, String unit, int count, int distance,
                              HiveRelationship relationship, BrainState brain, PlayerTrackingState tracking,
                              AffectionState affection, Vec3 targetPos) {
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();
        if (now < hibernationUntil) {
            return;
        }
        boolean hostile = switch (action) {
            case "SCOUT", "STALK", "ASSAULT", "REINFORCE", "INFECT" -> true;
            default -> false;
        };
        // Example: caution 2 gives a gap of 600 × 3 = 1800 ticks, which HiveRelationship doubles
        // to 3600 when the same action repeats.
        if (hostile && !relationship.allowsHostile(action, now, HOSTILE_GAP * (1 + recent(caution, cautionTick, now)))) {
            return;
        }
        // A count below 1 still means one unit; extra is the live alarm level, added only by
        // REINFORCE and FORTIFY.
        int n = Math.max(1, count);
        int extra = recent(alarm, alarmTick, now);
        boolean done = switch (action) {
            case "SCOUT" -> {
                Vec3 known = tracking.getLastKnownPos();
                // Aims at the last tracked position if there is one, else the given target; with
                // neither, SCOUT fails.
                Vec3 target = known != null ? known : targetPos;
                if (target == null) yield false;
                // Starts from the hive, but no farther than 32 blocks from the target.
                Vec3 origin = getHiveOrigin(player);
                double dx = origin.x - target.x, dz = origin.z - target.z;
                // k shrinks the hive-to-target offset to 32 blocks: a hive 100 blocks away gives k
                // = 0.32, so the scout spawns 32 blocks from the target on the hive's side, while
                // a nearer hive keeps k = 1; the max guards against dividing by zero.
                double k = Math.min(1.0, 32.0 / Math.max(1.0, Math.sqrt(dx * dx + dz * dz)));
                yield deploy(level, pickUnit(unit, "scout", 1), 1, new Vec3(target.x + dx * k, 0, target.z + dz * k), 0.0,
                        m -> m.getNavigation().moveTo(target.x, target.y, target.z, 1.0)) > 0;
            }
            case "STALK" -> {
                double d = distance > 0 ? distance : 12.0;
                // Adding sin and subtracting cos of the yaw points opposite the player's facing,
                // so units appear d blocks behind; a distance of 0 or less uses 12.
                double yaw = Math.toRadians(player.getYRot());
                Vec3 behind = new Vec3(player.getX() + Math.sin(yaw) * d, 0, player.getZ() - Math.cos(yaw) * d);
                yield deploy(level, pickUnit(unit, role, n), n, behind, 2.0, m -> m.getNavigation().moveTo(player, 0.8)) > 0;
            }
            // Units spawn within 8 blocks of the player and target the player at once.
            case "ASSAULT" -> deploy(level, pickUnit(unit, role, n), n, player.position(), 8.0, m -> m.setTarget(player)) > 0;
            case "REINFORCE" -> {
                List<Mob> spores = nearbySpores(level, player);
                String id = pickUnit(unit, role, n + extra);
                int sent = 0;
                // Cycles over nearby spores as anchors, so 3 units over 2 spores use anchors 0, 1,
                // 0; each unit joins its anchor's current target, and the loop stops at the first
                // unit that cannot be paid or placed.
                for (int i = 0; i < n + extra && !spores.isEmpty(); i++) {
                    Mob anchor = spores.get(i % spores.size());
                    if (deploy(level, id, 1, anchor.position(), 2.0, m -> m.setTarget(anchor.getTarget())) == 0) break;
                    sent++;
                }
                yield sent > 0;
            }
            // Defenders spawn around the hive origin in the overworld, whatever level the player
            // is in, and have their navigation stopped so they stay put.
            case "FORTIFY" -> deploy(player.server.overworld(), pickUnit(unit, role, n + extra), n + extra, getHiveOrigin(player), 4.0,
                    m -> m.getNavigation().stop()) > 0;
            // Clears targets and sends each nearby unit home at speed 1.2; costs nothing and
            // succeeds only if at least one unit was near.
            case "RETREAT" -> {
                Vec3 home = getHiveOrigin(player);
                List<Mob> spores = nearbySpores(level, player);
                for (Mob m : spores) {
                    m.setTarget(null);
                    m.getNavigation().moveTo(home.x, home.y, home.z, 1.2);
                }
                yield !spores.isEmpty();
            }
            // A count of 0 or less converts 6 blocks.
            case "INFECT" -> infect(level, player, count > 0 ? count : 6) > 0;
            // TAUNT is not hostile, so pacing never blocks it and it always succeeds.
            case "TAUNT" -> {
                player.sendSystemMessage(Component.literal("§5[心智] " + TAUNTS[ThreadLocalRandom.current().nextInt(TAUNTS.length)])
                        .withStyle(ChatFormatting.ITALIC));
                level.playSound(null, player.blockPosition(), SoundEvents.WARDEN_HEARTBEAT, SoundSource.HOSTILE, 1.0f, 0.6f);
                level.sendParticles(ParticleTypes.CRIMSON_SPORE, player.getX(), player.getY() + 1.0, player.getZ(), 40, 1.5, 0.5, 1.5, 0.01);
                yield true;
            }
            default -> false;
        };
        if (done && hostile) {
            relationship.recordHostile(action, now);
        }
    }

    public static boolean isSporeEntity(Entity entity) {
        // True for any entity type in the spore namespace, the proto included.
        if (entity == null) return false;
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        return id != null && "spore".equals(id.getNamespace());
    }

    private static int recent(int value, long tick, long now) {
        // Keeps the value only if tick lies within the last 6000 ticks up to now; a tick in the
        // future, as after time is set back, also reads as zero.
        return now >= tick && now - tick <= MEMORY_TICKS ? value : 0;
    }

    // The units near the player; neither helpers nor the proto are among them.
    private static List<Mob> nearbySpores(ServerLevel level, ServerPlayer player) {
        // Searches a box 32 blocks out from the player's bounding box.
        return level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(32.0),
                m -> isSporeEntity(m) && m.isAlive() && !m.getTags().contains("spore_helper")
                        && !"spore:proto".equals(BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString()));
    }

    // A named spore unit (not the proto) wins; otherwise the role picks, and "any" takes the
    // strongest unit of which n can be paid.
    private String pickUnit(String unit, String role, int n) {
        String u = unit.trim().toLowerCase(Locale.ROOT);
        // A named unit must parse and be registered; the proto or an unknown id falls through to
        // the role.
        ResourceLocation id = u.startsWith("spore:") && !u.equals("spore:proto") ? ResourceLocation.tryParse(u) : null;
        if (id != null && BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            return u;
        }
        return switch (role.trim().toLowerCase(Locale.ROOT)) {
            case "scout" -> "spore:vigil";
            case "assault", "tank" -> "spore:knight";
            case "ranged" -> "spore:spitter";
            case "fast" -> "spore:leaper";
            default -> {
                for (String any : ANY_UNITS) {
                    // With 60 points and n = 3, sieger needs 75 but knight needs 60, so knight is
                    // chosen; if none fits, vigil is returned anyway and deploy may then spawn
                    // nothing.
                    if ((long) getDeploymentCost(any) * n <= infectionPoints()) yield any;
                }
                yield "spore:vigil";
            }
        };
    }

    // Spawns up to n units around the centre, each paid from the hive's pool; stops when the pool
    // can't pay or a join is refused.
    private int deploy(ServerLevel level, String id, int n, Vec3 center, double radius, Consumer<Mob> then) {
        int cost = getDeploymentCost(id);
        int spawned = 0;
        // Points are checked before each spawn and deducted only after a successful one, so a
        // refused join costs nothing.
        while (spawned < n && infectionPoints() >= cost) {
            double a = ThreadLocalRandom.current().nextDouble(Math.PI * 2);
            Mob mob = spawn(level, id, center.x + Math.cos(a) * radius, center.z + Math.sin(a) * radius);
            if (mob == null) break;
            addInfectionPoints(-cost);
            then.accept(mob);
            spawned++;
        }
        return spawned;
    }

    private static Mob spawn(ServerLevel level, String id, double x, double z) {
        // Returns null when the type is not a Mob or the level refuses the entity; y becomes the
        // surface height at (x, z), with a random facing.
        Entity e = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id)).create(level);
        if (!(e instanceof Mob mob)) return null;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z));
        mob.moveTo(x, y, z, ThreadLocalRandom.current().nextFloat() * 360.0f, 0.0f);
        return level.addFreshEntity(mob) ? mob : null;
    }

    // Turns up to n surface blocks within 5 blocks of the player into mycelium, one point each.
    private int infect(ServerLevel level, ServerPlayer player, int n) {
        int changed = 0;
        // At most 2n random tries: n = 6 allows 12. A try is skipped on mycelium or on a block
        // that is not a full solid cube, and the loop ends once the pool is empty.
        for (int i = 0; i < n * 2 && changed < n && infectionPoints() > 0; i++) {
            double x = player.getX() + ThreadLocalRandom.current().nextInt(-5, 6);
            double z = player.getZ() + ThreadLocalRandom.current().nextInt(-5, 6);
            // The heightmap gives the first free y, so subtracting 1 selects the top surface block
            // itself.
            BlockPos pos = BlockPos.containing(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(x), (int) Math.floor(z)) - 1, z);
            BlockState state = level.getBlockState(pos);
            if (state.is(Blocks.MYCELIUM) || !state.isSolidRender(level, pos)) continue;
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(pos, Blocks.MYCELIUM.defaultBlockState(), 3);
            addInfectionPoints(-1);
            level.sendParticles(ParticleTypes.CRIMSON_SPORE, pos.getX() + 0.5, pos.getY() + 1.2, pos.getZ() + 0.5, 10, 0.3, 0.2, 0.3, 0.01);
            changed++;
        }
        if (changed > 0) {
            // One sound per call, however many blocks changed.
            level.playSound(null, player.blockPosition(), SoundEvents.SCULK_BLOCK_BREAK, SoundSource.HOSTILE, 1.0f, 0.5f);
        }
        return changed;
    }
}
