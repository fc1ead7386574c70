package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Locale;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

class MultiplayerTest extends HostTestBase {

    // Fixed mode: the first player above 50 (not at 50) is locked once and stays master; the HUD shows the client's own stats.
    @Test
    void fixedMaster() throws Exception {
        favour(false);
    }

    // Dynamic mode: the favour follows the highest affection, nothing is stored.
    @Test
    void dynamicFavour() throws Exception {
        favour(true);
    }

    void favour(boolean dyn) throws Exception {
        start("enable_multiplayer = true", "dynamic_favored_player = " + dyn, "initial_affection = 49.0");
        ServerPlayer s = player, a = host.login("Alex");
        assertTrue(say("你好"));
        assertTrue(model.lastPrompt().contains("还没有任何偏爱的宿主"));
        host.chat(s, "心智");
        assertTrue(shownWithin("[心智 -> Steve] “心智", 300));
        assertTrue(model.lastPrompt().contains("最偏爱的宿主是：Steve"));
        host.chat(a, "蜂巢");
        host.chat(a, "孢子");
        host.chat(a, "心智");
        player = a;
        assertTrue(shownWithin("[心智 -> Alex] ", 300));
        String p = model.lastPrompt();
        assertTrue(p.contains("当前正在对你说话的交互者是：Alex") && p.contains("最偏爱的宿主是：" + (dyn ? "Alex" : "Steve")));
        assertEquals(dyn ? null : s.getUUID(), data().getFirstMaster());
        assertEquals(dyn ? 0 : 1, s.shown.stream().filter(l -> l.contains("契约已锁定")).count());
        assertFalse(shown("契约已锁定"));
        tick(20);
        assertTrue(host.hudText().startsWith(String.format(Locale.ROOT, "心智好感度 %.1f ", data().getStoredAffection(s.getUUID(), -1))));
    }
}
