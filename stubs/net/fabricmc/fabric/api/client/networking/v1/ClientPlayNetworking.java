// Stand-in for Fabric API, not Fabric itself: client-side receivers and sends of play payloads.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public final class ClientPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    public static void send(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null) {
            throw new IllegalStateException("Cannot send payloads when not in a world");
        }
        // The server receiver runs at once, in the caller's thread. The game delivers it later, on
        // the server thread.
        ServerPlayNetworking.receive(client.player.serverPlayer(), PayloadTypeRegistry.serverboundPlay().transmit(payload));
    }

    /** Host side: whether the client has a receiver for the type. */
    public static boolean receives(CustomPacketPayload.Type<?> type) {
        return RECEIVERS.containsKey(type);
    }

    /** Host side: a payload from the server reaches its receiver; one with none is dropped. */
    @SuppressWarnings("unchecked")
    public static void receive(Minecraft client, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler != null) {
            handler.receive(payload, () -> client);
        }
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        Minecraft client();
    }
}
