// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: a player's connection: keeps what was sent; payloads to the client's own player go to the in-process client.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ServerGamePacketListenerImpl {
    public final ServerPlayer player;
    // Stand-in: the packets and payloads sent, in order.
    public final List<Object> sentPackets = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        sentPackets.add(packet);
        if (packet instanceof ClientboundSetTitleTextPacket p) {
            player.shown.add("[标题] " + p.text().getString());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket p) {
            player.shown.add("[副标题] " + p.text().getString());
        }
    }

    public void send(CustomPacketPayload payload) {
        sentPackets.add(payload);
        if (player == Minecraft.getInstance().player) {
            NetworkRegistry.deliverToClient(payload);
        }
    }
}
