/*
 * Registers the mod's common config and two server-to-client packets, and wires each packet to a
 * static entry point in SporeaiClient. TriggerAnimPayload carries no data and only fires the totem
 * animation; SyncStatsPayload carries affection and the two point totals, which the client keeps
 * as its latest copy for the HUD. The registration listener must run on the mod bus, as the
 * constructor arranges, before any payload is sent.
 */
package com.sx.sporeaimod;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@Mod(Sporeai.MODID)
public final class Sporeai {

    public static final String MODID = "spore_ai";

    public Sporeai(IEventBus modBus, ModContainer container) {
        container.registerConfig(ModConfig.Type.COMMON, HiveConfig.SPEC);
        modBus.addListener(this::registerPayloads);
    }

    private void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both payloads are registered under the version string "1", so a change to either wire
        // format goes with a new string here.
        PayloadRegistrar registrar = event.registrar("1");
        // The handlers run on the client only; SporeaiClient is not loaded on a dedicated server.
        registrar.playToClient(TriggerAnimPayload.TYPE, TriggerAnimPayload.STREAM_CODEC, (payload, context) -> SporeaiClient.playTotemAnimation());
        // Each sync replaces the whole stored payload; the client keeps no history and shows only
        // the most recent values.
        registrar.playToClient(SyncStatsPayload.TYPE, SyncStatsPayload.STREAM_CODEC, (payload, context) -> SporeaiClient.stats = payload);
    }

    /** Plays the totem activation animation on the client. */
    public record TriggerAnimPayload() implements CustomPacketPayload {
        public static final Type<TriggerAnimPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(MODID, "trigger_anim"));
        /**
         * The unit codec writes no bytes and decodes to this one shared instance, which suits a
         * record with no components.
         */
        public static final StreamCodec<ByteBuf, TriggerAnimPayload> STREAM_CODEC = StreamCodec.unit(new TriggerAnimPayload());

        @Override
        public Type<TriggerAnimPayload> type() {
            return TYPE;
        }
    }

    /** The player's affection and the points, drawn as one line of HUD text on the client. */
    public record SyncStatsPayload(double affection, int hivePoints, int playerPoints) implements CustomPacketPayload {
        public static final Type<SyncStatsPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(MODID, "sync_stats"));
        /**
         * The fields go on the wire in this order and reach the constructor in the same order.
         * VAR_INT keeps small counts short, but a negative point total, such as an overdrawn hive,
         * takes the full five bytes.
         */
        public static final StreamCodec<ByteBuf, SyncStatsPayload> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.DOUBLE, SyncStatsPayload::affection,
                ByteBufCodecs.VAR_INT, SyncStatsPayload::hivePoints,
                ByteBufCodecs.VAR_INT, SyncStatsPayload::playerPoints,
                SyncStatsPayload::new);

        @Override
        public Type<SyncStatsPayload> type() {
            return TYPE;
        }
    }
}
