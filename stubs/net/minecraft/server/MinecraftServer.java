// Stand-in for Minecraft, not the game: a single-player server on a world folder, with an overworld, a nether, a player
// list and a task queue. The host starts it, ticks it, adds players and stops it.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private final Path worldFolder;
    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final ServerLevel overworld;
    private final ServerLevel nether;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        this.overworld = new ServerLevel(this, dimension("overworld"), -64, 319);
        this.nether = new ServerLevel(this, dimension("the_nether"), 0, 255);
    }

    private static ResourceKey<net.minecraft.world.level.Level> dimension(String name) {
        return new ResourceKey<>(Identifier.fromNamespaceAndPath("minecraft", "dimension"), Identifier.fromNamespaceAndPath("minecraft", name));
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.of(overworld, nether);
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.id()).normalize();
    }

    public ServerLevel overworld() {
        return overworld;
    }

    /** Host side: the nether. */
    public ServerLevel nether() {
        return nether;
    }

    /** Host side: starting fires SERVER_STARTED. */
    public void start() {
        for (var listener : ServerLifecycleEvents.SERVER_STARTED.listeners()) {
            listener.onServerStarted(this);
        }
    }

    /** Host side: a tick runs the queued tasks, then END_SERVER_TICK. */
    public void tick() {
        // Tasks queued by a task also run in this tick; START_SERVER_TICK never fires here.
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        for (var listener : ServerTickEvents.END_SERVER_TICK.listeners()) {
            listener.onEndTick(this);
        }
    }

    /** Host side: stopping fires SERVER_STOPPING. */
    public void stop() {
        // SERVER_STOPPED never fires here.
        for (var listener : ServerLifecycleEvents.SERVER_STOPPING.listeners()) {
            listener.onServerStopping(this);
        }
    }

    /** Host side: a player joins in the overworld, with an offline id made from the name. */
    public ServerPlayer addPlayer(String name, int opLevel) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(overworld, new GameProfile(id, name), opLevel);
        // No JOIN event fires here, unlike a real join.
        playerList.add(player);
        return player;
    }

    /** Host side: a player leaving fires DISCONNECT. */
    public void disconnect(ServerPlayer player) {
        playerList.remove(player);
        for (var listener : ServerPlayConnectionEvents.DISCONNECT.listeners()) {
            listener.onPlayDisconnect(new ServerGamePacketListenerImpl(player), this);
        }
    }
}
