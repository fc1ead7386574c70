// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1), not served here: the registered payloads; the stand-in plays the client in the same process.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class NetworkRegistry {
    private static final Map<ResourceLocation, Registration<?>> PAYLOADS = new ConcurrentHashMap<>();

    private record Registration<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> clientHandler) {
    }

    // Stand-in: the client's side of the registrations, handled in process.
    private static final IPayloadContext CLIENT_CONTEXT = new IPayloadContext() {
        @Override
        public Player player() {
            return Minecraft.getInstance().player;
        }
    };

    static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> clientHandler) {
        if (PAYLOADS.putIfAbsent(type.id(), new Registration<>(codec, clientHandler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered");
        }
    }

    // Stand-in: forgets the registrations of an earlier host in the same process.
    public static void clear() {
        PAYLOADS.clear();
    }

    // Stand-in: encodes the payload as the connection would, decodes it, and hands the copy to the client handler.
    public static void deliverToClient(CustomPacketPayload payload) {
        Registration<?> registration = PAYLOADS.get(payload.type().id());
        if (registration == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent to the client");
        }
        deliver(registration, payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Registration<T> registration, CustomPacketPayload payload) {
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        registration.codec().encode(buf, (T) payload);
        T copy = registration.codec().decode(buf);
        if (buf.isReadable()) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        registration.clientHandler().handle(copy, CLIENT_CONTEXT);
    }
}
