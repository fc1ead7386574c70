// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a launcher that plays one player from stdin.
package com.sx.standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

// Arguments: [gameDir (run)] [player name (Steve)]. Each stdin line is the player's chat; end of input saves and exits.
// -Dstandin.lingerTicks=N keeps ticking N ticks after the end of input (e.g. for replies to piped lines).
public final class Launcher {
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandInHost host = StandInHost.start(Path.of(args.length > 0 ? args[0] : "run"));
        // What appears within sight of the player (after the mod's own handlers; refused joins are not shown).
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, EntityJoinLevelEvent.class, e -> {
            // Here the client player is the first logged-in ServerPlayer itself, so these checks
            // compare server-side entities rather than a client LocalPlayer.
            Player player = Minecraft.getInstance().player;
            if (player != null && e.getEntity() != player && e.getEntity().level() == player.level() && e.getEntity().distanceToSqr(player) < 64 * 64) {
                out.println("[出现] " + (e.getEntity() instanceof ItemEntity item
                        ? "掉落物 " + item.getItem().getCount() + " x " + BuiltInRegistries.ITEM.getKey(item.getItem().getItem())
                        : BuiltInRegistries.ENTITY_TYPE.getKey(e.getEntity().getType()) + " " + e.getEntity().getTags()));
            }
        });
        ServerPlayer player = host.login(args.length > 1 ? args[1] : "Steve");
        AtomicBoolean ended = new AtomicBoolean();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    String text = line;
                    host.server().execute(() -> host.chat(player, text));
                }
            } catch (IOException ignored) {
            }
            host.server().execute(() -> ended.set(true));
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        long linger = Long.getLong("standin.lingerTicks", 0L);
        int shown = 0;
        int totems = 0;
        String hud = "";
        long next = System.nanoTime();
        while (true) {
            host.tick();
            for (; shown < player.shown.size(); shown++) {
                out.println(player.shown.get(shown));
            }
            List<ItemStack> activations = Minecraft.getInstance().gameRenderer.itemActivations;
            for (; totems < activations.size(); totems++) {
                out.println("[图腾动画] " + BuiltInRegistries.ITEM.getKey(activations.get(totems).getItem()));
            }
            if (!host.hudText().equals(hud)) {
                hud = host.hudText();
                out.println("[HUD] " + hud);
            }
            if (ended.get() && linger-- <= 0) {
                break;
            }
            next += 50_000_000L;
            Thread.sleep(Math.max(0L, (next - System.nanoTime()) / 1_000_000L));
        }
        host.stop();
        for (; shown < player.shown.size(); shown++) {
            out.println(player.shown.get(shown));
        }
        System.exit(0);
    }
}
