// Stand-in for Fabric API, not Fabric itself: server-side receivers and sends of play payloads
// between the server and the one single-player client.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private static final Map<CustomPacketPayload.Type<?>, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type, handler) == null;
    }

    /** True only while the player's client is connected and has a receiver for the type. */
    public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        Minecraft client = Minecraft.getInstance();
        return client != null && client.player != null && client.player.serverPlayer() == player && ClientPlayNetworking.receives(type);
    }

    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload arrived = PayloadTypeRegistry.clientboundPlay().transmit(payload);
        if (canSend(player, payload.type())) {
            ClientPlayNetworking.receive(Minecraft.getInstance(), arrived);
        }
    }

    /** Host side: a payload from the player's client reaches its receiver; one with none is dropped. */
    @SuppressWarnings("unchecked")
    public static void receive(ServerPlayer player, CustomPacketPayload payload) {
        PlayPayloadHandler<CustomPacketPayload> handler = (PlayPayloadHandler<CustomPacketPayload>) RECEIVERS.get(payload.type());
        if (handler != null) {
            MinecraftServer server = player.level().getServer();
            // The receiver runs at once, inside the sender's call. The game queues it on the
            // server thread.
            handler.receive(payload, new Context() {
                @Override
                public MinecraftServer server() {
                    return server;
                }

                @Override
                public ServerPlayer player() {
                    return player;
                }
            });
        }
    }

    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    public interface Context {
        MinecraftServer server();

        ServerPlayer player();
    }
}
