/*
 * Client-side half of the mod: it plays the totem activation overlay when the server asks and
 * draws the synced stats as one line of text above every other HUD layer. The network handlers
 * registered in Sporeai write into the static stats field, and the HUD layer reads it every frame.
 */
package com.sx.sporeaimod;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

@EventBusSubscriber(modid = Sporeai.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SporeaiClient {

    /** The latest stats synced from the server; null until the first sync. */
    static Sporeai.SyncStatsPayload stats;

    private SporeaiClient() {
    }

    static void playTotemAnimation() {
        Minecraft.getInstance().gameRenderer.displayItemActivation(new ItemStack(Items.TOTEM_OF_UNDYING));
    }

    @SubscribeEvent
    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath(Sporeai.MODID, "stats"), SporeaiClient::renderStats);
    }

    private static void renderStats(GuiGraphics graphics, DeltaTracker deltaTracker) {
        // The field is read once, so the null check and the formatting below both see the same
        // payload even if a new sync replaces it in between.
        Sporeai.SyncStatsPayload s = stats;
        if (s == null) {
            return;
        }
        // With affection 41.1, hive points 10 and player points 3 this reads "心智好感度 41.1 | 蜂巢养分 10
        // | 你的养分 3".
        String line = String.format(Locale.ROOT, "心智好感度 %.1f | 蜂巢养分 %d | 你的养分 %d", s.affection(), s.hivePoints(), s.playerPoints());
        graphics.drawString(Minecraft.getInstance().font, line, 4, 4, 0xD070FF);
    }
}
