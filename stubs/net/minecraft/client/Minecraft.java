// Stand-in for Minecraft, not the game: the single-player client. It plays one player through the server and sees that
// player's own state; a tick runs its queued tasks, then END_CLIENT_TICK.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    private static volatile Minecraft instance;
    public final Gui gui = new Gui(this);
    public ClientLevel level;
    public LocalPlayer player;
    private final MinecraftServer server;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    private Minecraft(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.player = new LocalPlayer(player);
        this.level = new ClientLevel(player);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public void execute(Runnable task) {
        // Here a task always waits for the next tick. The game runs it at once when called on its
        // own thread outside a task.
        tasks.add(task);
    }

    /** Host side: the client of a player who has joined the server. */
    public static Minecraft join(MinecraftServer server, ServerPlayer player) {
        instance = new Minecraft(server, player);
        return instance;
    }

    /** Host side: runs the queued tasks, then END_CLIENT_TICK. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
        for (var listener : ClientTickEvents.END_CLIENT_TICK.listeners()) {
            listener.onEndTick(this);
        }
    }

    /** Host side: leaving the world fires the client's DISCONNECT and the server's. */
    public void leave() {
        for (var listener : ClientPlayConnectionEvents.DISCONNECT.listeners()) {
            listener.onPlayDisconnect(new ClientPacketListener(), this);
        }
        ServerPlayer left = player.serverPlayer();
        gui.setScreen(null);
        level = null;
        player = null;
        tasks.clear();
        server.disconnect(left);
    }
}
