package com.sx.sporeaimod;

import com.sx.standin.ModelServer;
import com.sx.standin.StandInHost;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Runs the mod in the stand-in host, with the stand-in model server configured. */
abstract class HostTestBase {

    static ModelServer model;

    @TempDir
    Path dir;
    StandInHost host;
    ServerPlayer player;

    @BeforeAll
    static void startModel() throws Exception {
        model = ModelServer.start(0);
    }

    @AfterAll
    static void stopModel() {
        model.stop();
    }

    @AfterEach
    void stopHost() {
        if (host != null) {
            host.stop();
        }
    }

    /** Writes the config (the model stand-in plus the given lines), starts the host and logs Steve in. */
    ServerPlayer start(String... config) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/spore_ai-common.toml"), "api_key = \"test\"\napi_url = \"http://127.0.0.1:"
                + model.port() + "/chat/completions\"\n" + String.join("\n", config) + "\n");
        return restart();
    }

    /** Starts the host again on the same world and config, and logs Steve in. */
    ServerPlayer restart() throws Exception {
        host = StandInHost.start(dir);
        player = host.login("Steve");
        return player;
    }

    void tick(int n) {
        for (int i = 0; i < n; i++) {
            host.tick();
        }
    }

    /** Ticks until the player was shown a line holding text; model replies arrive from another thread. */
    boolean shownWithin(String text, int maxTicks) throws InterruptedException {
        for (int i = 0; i < maxTicks && !shown(text); i++) {
            host.tick();
            Thread.sleep(5);
        }
        return shown(text);
    }

    /** Ticks until the latest prompt the model got holds text (requests run on another thread), then lets its decision land. */
    boolean promptWithin(String text, int maxTicks) throws InterruptedException {
        for (int i = 0; i < maxTicks && !prompted(text); i++) {
            host.tick();
            Thread.sleep(5);
        }
        // The decision to that prompt lands a few ticks later and clears the events it held.
        for (int i = 0; i < 20; i++) {
            host.tick();
            Thread.sleep(5);
        }
        return prompted(text);
    }

    boolean prompted(String text) {
        String p = model.lastPrompt();
        return p != null && p.contains(text);
    }

    boolean shown(String text) {
        return player.shown.stream().anyMatch(l -> l.contains(text));
    }

    /** Types a line and waits for the hive's reply to it. */
    boolean say(String line) throws InterruptedException {
        int before = player.shown.size();
        host.chat(player, line);
        for (int i = 0; i < 400; i++) {
            if (player.shown.subList(before, player.shown.size()).stream().anyMatch(l -> l.contains("[心智"))) {
                return true;
            }
            host.tick();
            Thread.sleep(5);
        }
        return false;
    }

    ServerLevel level() {
        return host.server().overworld();
    }

    HiveWorldData data() {
        return HiveWorldData.get(level());
    }

    double affection() {
        return data().getStoredAffection(player.getUUID(), -1);
    }

    List<Mob> mobs(String id) {
        return level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(256.0),
                m -> BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).toString().equals(id));
    }

    Mob spawn(String id, double x, double z) {
        Mob mob = (Mob) BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(id)).create(level());
        mob.moveTo(x, level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) x, (int) z), z, 0.0f, 0.0f);
        level().addFreshEntity(mob);
        return mob;
    }
}
