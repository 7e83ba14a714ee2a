// Stand-in for the game's part, not the game: loads the mods named by fabric.mod.json and plays the
// designer in a single-player world, printing what the player sees after each step.
package example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.loader.Mods;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class DesignerExample {
    private static MinecraftServer server;
    private static Minecraft client;
    private static ServerPlayer player;

    public static void main(String[] args) throws Exception {
        Mods.start();
        Path world = args.length > 0 ? Path.of(args[0]) : Files.createTempDirectory("evlatec-world");
        server = new MinecraftServer(world);
        server.start();
        player = server.addPlayer("Builder", 4);
        client = Minecraft.join(server, player);
        ServerLevel overworld = server.overworld();
        build(overworld, 0, -60, 0);

        List<ItemStack> tools = CreativeModeTabEvents.items(CreativeModeTabs.TOOLS_AND_UTILITIES);
        player.setItemInHand(InteractionHand.MAIN_HAND, tools.getFirst());
        step("use the designer", () -> player.use(InteractionHand.MAIN_HAND));
        step("stand at the lower corner, Save A", () -> {
            player.moveTo(overworld, 0.5, -60, 0.5);
            client.gui.press(text("evlatec.ui.save_a"));
        });
        step("use the designer", () -> player.use(InteractionHand.MAIN_HAND));
        step("stand at the upper corner, Save B", () -> {
            player.moveTo(overworld, 19.5, -48, 19.5);
            client.gui.press(text("evlatec.ui.save_b"));
        });
        step("use the designer", () -> player.use(InteractionHand.MAIN_HAND));
        step("open Settings", () -> client.gui.press(text("evlatec.ui.settings")));
        step("switch the preset to Hotel", () -> client.gui.press(text("evlatec.ui.mode") + ": " + text("evlatec.preset.office")));
        step("move the ratio slider to 40 %", () -> client.gui.slide(0.4));
        step("press OK", () -> client.gui.press("OK"));
        job("press Place and wait for the job", () -> client.gui.press(text("evlatec.ui.place")));
        System.out.printf("after placing: %d sea lanterns, %d glowstone%n", overworld.count(Blocks.SEA_LANTERN), overworld.count(Blocks.GLOWSTONE));
        step("use the designer", () -> player.use(InteractionHand.MAIN_HAND));
        step("press Undo", () -> client.gui.press(text("evlatec.ui.undo")));
        job("confirm and wait for the job", () -> client.gui.press(text("evlatec.ui.undo")));
        System.out.printf("after the undo: %d sea lanterns, %d glowstone%n", overworld.count(Blocks.SEA_LANTERN), overworld.count(Blocks.GLOWSTONE));
        client.leave();
        server.stop();
    }

    /** Three storeys of white concrete, about 20 x 20, glass windows in the walls, on stone. */
    public static void build(ServerLevel level, int x0, int y0, int z0) {
        fill(level, Blocks.STONE, x0 - 8, y0 - 1, z0 - 8, x0 + 27, y0 - 1, z0 + 27);
        for (int storey = 0; storey < 3; storey++) {
            int floor = y0 + storey * 4;
            fill(level, Blocks.WHITE_CONCRETE, x0, floor, z0, x0 + 19, floor, z0 + 19);
            fill(level, Blocks.WHITE_CONCRETE, x0, floor + 1, z0, x0 + 19, floor + 3, z0);
            fill(level, Blocks.WHITE_CONCRETE, x0, floor + 1, z0 + 19, x0 + 19, floor + 3, z0 + 19);
            fill(level, Blocks.WHITE_CONCRETE, x0, floor + 1, z0, x0, floor + 3, z0 + 19);
            fill(level, Blocks.WHITE_CONCRETE, x0 + 19, floor + 1, z0, x0 + 19, floor + 3, z0 + 19);
            fill(level, Blocks.GLASS, x0 + 8, floor + 2, z0, x0 + 11, floor + 2, z0);
            fill(level, Blocks.GLASS, x0 + 8, floor + 2, z0 + 19, x0 + 11, floor + 2, z0 + 19);
        }
        fill(level, Blocks.WHITE_CONCRETE, x0, y0 + 12, z0, x0 + 19, y0 + 12, z0 + 19);
    }

    public static void fill(ServerLevel level, Block block, int x1, int y1, int z1, int x2, int y2, int z2) {
        for (int x = x1; x <= x2; x++) {
            for (int y = y1; y <= y2; y++) {
                for (int z = z1; z <= z2; z++) {
                    level.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 2);
                }
            }
        }
    }

    private static String text(String key) {
        return Component.translatable(key).getString();
    }

    /** Does one step, ticks server and client twice, then prints what arrived. */
    private static void step(String name, Runnable action) throws InterruptedException {
        play(name, action, false);
    }

    /** Does one step that starts a job, and ticks until the overlay says it is done. */
    private static void job(String name, Runnable action) throws InterruptedException {
        play(name, action, true);
    }

    private static void play(String name, Runnable action, boolean job) throws InterruptedException {
        System.out.println("== " + name);
        player.overlayMessages().clear();
        action.run();
        String done = text("evlatec.notice.done");
        BooleanSupplier ended = () -> player.overlayMessages().stream().anyMatch(m -> m.getString().startsWith(done));
        // The game's integrated server ticks on its own thread at 20 per second; here the host
        // drives server then client by hand, two rounds for a step, or for a job until the done
        // notice shows, capped at 6000 rounds with a 1 ms sleep each, so at least about 6 seconds.
        for (int tick = 0; tick < (job ? 6000 : 2) && !(job && ended.getAsBoolean()); tick++) {
            server.tick();
            client.tick();
            if (job) {
                Thread.sleep(1);
            }
        }
        player.overlayMessages().forEach(m -> System.out.println("  overlay: " + m.getString()));
        client.gui.render().forEach(line -> System.out.println("  screen:  " + line));
    }
}
