package jp.evlatec.designer;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.evlatec.designer.network.EvlatecPackets.Action;

import example.DesignerExample;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.loader.Mods;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

/** Test fixture: the mod loaded as the game loads it, a single-player world and the example's building. */
public final class World implements AutoCloseable {
    /** The box of the example's building: three storeys of 20 x 20, slabs every 4 blocks, a roof. */
    public static final int X0 = 0, Y0 = -60, Z0 = 0, X1 = 19, Y1 = -48, Z1 = 19;
    public final MinecraftServer server;
    public final ServerLevel level;
    public ServerPlayer player;
    public Minecraft client;

    public World(Path folder) {
        // Level 4 passes the operator check that ControllerTest shows level 1 failing.
        this(folder, 4);
    }

    public World(Path folder, int opLevel) {
        // The mod must be loaded before the server starts, so its items and particles are
        // registered.
        Mods.start();
        server = new MinecraftServer(folder);
        server.start();
        level = server.overworld();
        join(opLevel);
    }

    /**
     * Also used to join again after leaving; it replaces both the player and the client.
     */
    public void join(int opLevel) {
        player = server.addPlayer("Builder", opLevel);
        client = Minecraft.join(server, player);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(EvlatecMod.DESIGNER));
    }

    public World building() {
        DesignerExample.build(level, X0, Y0, Z0);
        return this;
    }

    /** The text of a translation key, which must be in the language file. */
    public static String text(String key, Object... args) {
        String shown = Component.translatable("evlatec." + key, args).getString();
        // A missing key is shown as the key itself, so equality means the language file lacks it.
        assertNotEquals("evlatec." + key, shown, "untranslated key");
        return shown;
    }

    public void tick() {
        // One server tick then one client tick lets a request reach the server and its answer
        // reach the client.
        server.tick();
        client.tick();
    }

    /** Uses the designer in the main hand, then lets the answer arrive. */
    public void use() {
        player.use(InteractionHand.MAIN_HAND);
        tick();
    }

    /** Presses the menu button with the text of key, then lets the request and answer cross. */
    public void press(String key) {
        client.gui.press(text(key));
        tick();
    }

    /** Sends an action as the menu does, then lets it cross. */
    public void act(int action, int preset, int amount, int sea) {
        ClientPlayNetworking.send(new Action(action, preset, amount, sea));
        tick();
    }

    public void act(int action) {
        // Preset 0, amount 1 and sea 70 are all in range, so only the action is checked.
        act(action, 0, 1, 70);
    }

    /** Stands at block (x, y, z) of a level and saves it as point A or B. */
    public void save(ServerLevel in, int x, int y, int z, boolean first) {
        // The player stands at the block centre, which the controller floors back to x, y, z.
        player.moveTo(in, x + 0.5, y, z + 0.5);
        act(first ? 0 : 1);
    }

    /** Saves the building's box as A and B and presses Place. */
    public void startPlacing() {
        save(level, X0, Y0, Z0, true);
        save(level, X1, Y1, Z1, false);
        act(3);
    }

    /** Places the lights in the building's box and waits for "done". */
    public void place() {
        startPlacing();
        until("notice.done");
    }

    public List<String> overlay() {
        return player.overlayMessages().stream().map(Component::getString).toList();
    }

    public String lastOverlay() {
        List<String> shown = overlay();
        // An empty string stands for "nothing shown yet", so the comparison in until simply fails.
        return shown.isEmpty() ? "" : shown.getLast();
    }

    /** Ticks until the last overlay message is the text of key. */
    public void until(String key, Object... args) {
        String expected = text(key, args);
        until(() -> lastOverlay().equals(expected), expected);
    }

    /** Ticks until the condition holds, failing after about ten seconds. */
    public void until(BooleanSupplier condition, String what) {
        // With a 2 ms sleep on each of up to 5000 ticks, giving up takes at least ten seconds.
        for (int tick = 0; tick < 5000 && !condition.getAsBoolean(); tick++) {
            tick();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        if (!condition.getAsBoolean()) {
            List<String> shown = overlay();
            // Only the last five messages are reported, to keep the failure short.
            fail("never reached " + what + "; last shown: " + shown.subList(Math.max(0, shown.size() - 5), shown.size()));
        }
    }

    public long lights() {
        return level.count(Blocks.SEA_LANTERN) + level.count(Blocks.GLOWSTONE);
    }

    @Override
    public void close() {
        // A client that has already left has no player, so leaving is skipped then.
        if (client.player != null) {
            client.leave();
        }
        server.stop();
    }
}
