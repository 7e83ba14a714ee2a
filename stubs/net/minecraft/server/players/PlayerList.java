// Stand-in for Minecraft, not the game: the players on the server.
package net.minecraft.server.players;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final Map<UUID, ServerPlayer> players = new ConcurrentHashMap<>();

    public ServerPlayer getPlayer(UUID id) {
        return players.get(id);
    }

    /** Host side. */
    public void add(ServerPlayer player) {
        players.put(player.getUUID(), player);
    }

    /** Host side. */
    public void remove(ServerPlayer player) {
        players.remove(player.getUUID());
    }
}
