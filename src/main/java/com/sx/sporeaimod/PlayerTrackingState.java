package com.sx.sporeaimod;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class PlayerTrackingState {

    public enum MovementState {
        UNKNOWN("未知"), STILL("静止"), WALKING("走动"), RUNNING("奔跑，像在躲你");

        final String label;

        MovementState(String label) {
            this.label = label;
        }
    }

    private static final String NUM = "(-?\\d+(?:\\.\\d+)?)";
    // Labelled axes, y optional: "x 120 z -30", "X: 200, Y: 70, Z: -450".
    private static final Pattern AXIS = Pattern.compile("(?<![a-z])([xyz])\\s*[:：=]?\\s*" + NUM);
    // Three numbers in a row are x, y, z: "坐标 120 64 -30", "120, 64, -30".
    private static final Pattern TRIPLE = Pattern.compile(NUM + "[,，\\s]+" + NUM + "[,，\\s]+" + NUM);
    // Saying where they are without numbers: "我在家", "我现在在矿洞", "I'm at the village".
    private static final Pattern PLACE = Pattern.compile("我(现在)?在(家|村|矿|洞|基地|这|下界|末地|海|河|森林|沙漠|雪|山|要塞|神殿|营地)|i'?m at |i am at ");
    private static final double SAMPLE_RADIUS = 16.0;
    // Her line counts as ignored from 60 s to 5 min after it, while the player has said nothing since.
    private static final long IGNORE_AFTER = 1200L;
    private static final long IGNORE_UNTIL = 6000L;

    private Vec3 origin;
    private double affection;
    private Vec3 lastKnownPos;
    private long lastKnownTick = -1000000L;
    private double errorRadius;
    // A position given in chat stands against the samples until a prompt has shown it.
    private boolean chatFixUnshown;
    private Vec3 lastSamplePos;
    private long lastSampleTick;
    private double protoDistance = -1.0;
    private MovementState movementState = MovementState.UNKNOWN;
    private long lastHiveSpeech = -1000000L;
    private long lastPlayerChat = -1000000L;

    public void initializeOrigin(Vec3 origin) {
        this.origin = origin;
    }

    public void updateAffection(AffectionState affection) {
        this.affection = affection.get();
    }

    public Vec3 getLastKnownPos() {
        return lastKnownPos;
    }

    public MovementState getMovementState() {
        return movementState;
    }

    /**
     * Returns true when the message gives the player's location: exact coordinates are taken as
     * given (a missing y is the player's), a named place means the hive now knows where they stand.
     */
    public boolean onPlayerChat(ServerPlayer player, String message, long gameTime) {
        lastPlayerChat = gameTime;
        String s = message.toLowerCase(Locale.ROOT);
        double[] xyz = {Double.NaN, player.getY(), Double.NaN};
        Matcher m = AXIS.matcher(s);
        while (m.find()) {
            xyz["xyz".indexOf(m.group(1))] = Double.parseDouble(m.group(2));
        }
        if (Double.isNaN(xyz[0]) || Double.isNaN(xyz[2])) {
            m = TRIPLE.matcher(s);
            if (m.find()) {
                for (int i = 0; i < 3; i++) {
                    xyz[i] = Double.parseDouble(m.group(i + 1));
                }
            }
        }
        if (!Double.isNaN(xyz[0]) && !Double.isNaN(xyz[2])) {
            sense(new Vec3(xyz[0], xyz[1], xyz[2]), 0.0, gameTime);
        } else if (PLACE.matcher(s).find()) {
            sense(player.position(), 0.0, gameTime);
        } else {
            return false;
        }
        chatFixUnshown = true;
        return true;
    }

    // The greater the advancement, the sharper she feels where it happened: ±12 blocks at 10, ±48 at 4.
    public void onAdvancement(ServerPlayer player, int intensity, long gameTime) {
        sense(player.position(), Math.max(1, 12 - intensity) * 6.0, gameTime);
    }

    public void sample(ServerPlayer player, long gameTime, Vec3 protoPos) {
        Vec3 pos = player.position();
        if (lastSamplePos != null && gameTime > lastSampleTick) {
            double dx = pos.x - lastSamplePos.x;
            double dz = pos.z - lastSamplePos.z;
            // Horizontal blocks per second: walking is about 4.3, sprinting 5.6.
            double speed = Math.sqrt(dx * dx + dz * dz) * 20.0 / (gameTime - lastSampleTick);
            movementState = speed < 0.5 ? MovementState.STILL : speed < 4.8 ? MovementState.WALKING : MovementState.RUNNING;
        }
        lastSamplePos = pos;
        lastSampleTick = gameTime;
        if (!chatFixUnshown) {
            sense(pos, SAMPLE_RADIUS, gameTime);
        }
        protoDistance = lastKnownPos.distanceTo(protoPos);
    }

    // The error shrinks as affection grows and is gone at 200; the sensed point lies at random within it.
    private void sense(Vec3 pos, double radius, long gameTime) {
        radius *= Math.max(0.0, 1.0 - affection / 200.0);
        double angle = ThreadLocalRandom.current().nextDouble(Math.PI * 2);
        double r = radius * Math.sqrt(ThreadLocalRandom.current().nextDouble());
        lastKnownPos = new Vec3(pos.x + Math.cos(angle) * r, pos.y, pos.z + Math.sin(angle) * r);
        lastKnownTick = gameTime;
        errorRadius = radius;
    }

    public void onHiveSpeech(long gameTime) {
        lastHiveSpeech = gameTime;
    }

    public boolean isIgnoringHive(long gameTime) {
        long silence = gameTime - lastHiveSpeech;
        return lastPlayerChat < lastHiveSpeech && silence >= IGNORE_AFTER && silence < IGNORE_UNTIL;
    }

    public String trackingTacticalPrompt(long gameTime) {
        chatFixUnshown = false;
        StringBuilder sb = new StringBuilder();
        if (lastKnownPos == null) {
            sb.append("已知位置：未知，你还没有感知到他。\n");
        } else {
            sb.append(String.format(Locale.ROOT, "已知位置：X %.0f, Y %.0f, Z %.0f（%s），%d秒前感知\n",
                    lastKnownPos.x, lastKnownPos.y, lastKnownPos.z,
                    errorRadius < 1.0 ? "精确" : "大约，误差±" + Math.round(errorRadius) + "格",
                    Math.max(0L, gameTime - lastKnownTick) / 20L));
            if (origin != null) {
                sb.append(String.format(Locale.ROOT, "距蜂巢原点：约%.0f格\n", lastKnownPos.distanceTo(origin)));
            }
        }
        sb.append("移动状态：").append(movementState.label).append('\n');
        if (protoDistance >= 0.0) {
            sb.append(String.format(Locale.ROOT, "距Proto：约%.0f格\n", protoDistance));
        }
        return sb.toString();
    }
}
