package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class StartAndChatTest extends HostTestBase {

    // Jobs 1, 2, 17 and saved data: proto at login, HUD follows the stats, a restart restores hibernation, points, affection.
    @Test
    void startLoginHudRestart() throws Exception {
        start();
        assertEquals(1, mobs("spore:proto").size());
        tick(20);
        assertEquals(hud(30, 0), host.hudText());
        host.chat(player, "心智");
        data().addPlayerPoints(player.getUUID(), 7);
        data().setHibernationUntil(5000);
        HiveBrain.INSTANCE.addInfectionPoints(5);
        tick(20);
        String h = hud(33, 7);
        assertEquals(h, host.hudText());
        host.stop();
        restart();
        assertEquals(5000, HiveBrain.INSTANCE.hibernationUntil);
        assertEquals(1, mobs("spore:proto").size());
        tick(20);
        assertEquals(h, host.hudText());
    }

    String hud(double a, int p) {
        return String.format(Locale.ROOT, "心智好感度 %.1f | 蜂巢养分 %d | 你的养分 %d", a, HiveBrain.INSTANCE.infectionPoints(), p);
    }

    // Affection, memory, event, reply to all players; a location clue said while the request waits outlasts the samples; a line said while it is in flight is asked next.
    @Test
    void chatWithHive() throws Exception {
        start("tracking_sample_seconds = 1");
        ServerPlayer a = host.login("Alex");
        tick(1);
        assertTrue(say("心智"));
        assertTrue(model.lastPrompt().contains("玩家说：“心智”"));
        assertEquals(33, affection());
        assertTrue(a.shown.contains("[聊天] [心智] “心智”……我听见了。别以为说几句话，我就会放过你。"));
        assertTrue(say("我在 120 64 -30"));
        String p = model.lastPrompt();
        assertTrue(p.contains("X 120, Y 64, Z -30（精确）") && p.contains("距蜂巢原点") && p.contains("透露了位置线索"));
        assertTrue(p.contains("心智：“心智”……") && p.contains("\n玩家：心智\n") && p.contains("\n玩家：我在 120 64 -30\n"));
        assertEquals(37, affection());
        tick(100);
        host.chat(player, "甲");
        tick(1);
        host.chat(player, "乙");
        assertTrue(promptWithin("玩家说：“乙”", 300));
    }

    // With enable_ai or enable_affection off, or an empty api_key, nothing is sent.
    @Test
    void settingsFromConfig() throws Exception {
        start("enable_ai = false", "enable_affection = false", "api_key = \"\"");
        String p = model.lastPrompt();
        host.chat(player, "心智");
        assertFalse(shownWithin("[心智", 150));
        assertSame(p, model.lastPrompt());
        assertTrue(host.hudText().startsWith("心智好感度 30.0 "));
        assertTrue(DeepSeekClient.ask("x").contains("API KEY没有设置"));
    }
}
