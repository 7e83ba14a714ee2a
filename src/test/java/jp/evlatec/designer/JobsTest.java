/*
 * Plays each feature of the mod end to end through the World fixture: registration, the menu,
 * saving and clearing points, markers, settings, placing, stopping, undoing and rejoining. Menu
 * tests open the menu with use, click a button by its translated text with press, then read what
 * the client's gui renders or what the overlay last showed. Several tests parse the journal
 * data/evlatec_undo.json in the world folder to check what was stored, and some create a second
 * World over the same folder, which acts as a server restart.
 */
package jp.evlatec.designer;

import static jp.evlatec.designer.World.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test per job that the mod offers, played through the menu as a user plays it. */
class JobsTest {
    @TempDir
    Path folder;
    World world;

    @AfterEach
    void leave() {
        // The field is still null when a test fails before creating a World.
        if (world != null) {
            world.close();
        }
    }

    /**
     * Reads the journal the server wrote into the world folder; throws if it was never written.
     */
    static JsonObject journal(Path folder) throws IOException {
        return JsonParser.parseString(Files.readString(folder.resolve("data/evlatec_undo.json"))).getAsJsonObject();
    }

    @Test
    void loadRegistersTheDesignerInToolsAndUtilities() {
        world = new World(folder);
        assertEquals("evlatec:designer", BuiltInRegistries.ITEM.getKey(EvlatecMod.DESIGNER).toString());
        assertTrue(CreativeModeTabEvents.items(CreativeModeTabs.TOOLS_AND_UTILITIES).stream().anyMatch(s -> s.is(EvlatecMod.DESIGNER)));
        assertEquals("evlatec:point_a", BuiltInRegistries.PARTICLE_TYPE.getKey(EvlatecMod.POINT_A).toString());
        assertEquals("evlatec:point_b", BuiltInRegistries.PARTICLE_TYPE.getKey(EvlatecMod.POINT_B).toString());
        assertEquals("Automatic Evlatec Designer", net.minecraft.network.chat.Component.translatable("item.evlatec.designer").getString());
    }

    @Test
    void usingTheDesignerOpensTheMenuForOperatorsOnly() {
        world = new World(folder);
        world.use();
        // The idle menu shows six buttons, the title and a status line with neither point saved.
        assertEquals(List.of(text("ui.save_a"), text("ui.save_b"), text("ui.settings"), text("ui.place"), text("ui.undo"), text("ui.reset"),
            text("ui.title"), "A: -   B: -"), world.client.gui.render());

        // A second player at operator level 0 gets the operator notice instead of a menu.
        ServerPlayer guest = world.server.addPlayer("Guest", 0);
        guest.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(EvlatecMod.DESIGNER));
        guest.use(InteractionHand.MAIN_HAND);
        assertEquals(text("error.operator_required"), guest.overlayMessages().getLast().getString());
    }

    @Test
    void savePointsShowInTheMenuAndClearOnResetOrAnotherDimension() {
        world = new World(folder);
        // Coordinates are floored to blocks: x 3.7 becomes 3 and z -2.2 becomes -3, and later 10.5
        // and 8.5 become 10 and 8, as the status line shows.
        world.player.moveTo(world.level, 3.7, -60, -2.2);
        world.use();
        world.press("ui.save_a");
        assertEquals(text("notice.point_saved", "A"), world.lastOverlay());
        world.player.moveTo(world.level, 10.5, -50, 8.5);
        world.use();
        world.press("ui.save_b");
        world.use();
        assertEquals("A: 3, -60, -3   B: 10, -50, 8", world.client.gui.render().getLast());

        // After saving A in the nether the line shows that A and B as unset, since the overlapping
        // overworld B belongs to another dimension.
        world.save(world.server.nether(), 1, 64, 1, true);
        world.use();
        assertEquals("A: 1, 64, 1   B: -", world.client.gui.render().getLast());
        world.press("ui.reset");
        assertEquals(text("notice.selection_cleared"), world.lastOverlay());
        world.use();
        assertEquals("A: -   B: -", world.client.gui.render().getLast());
    }

    @Test
    void markersAndOutlineDrawWhileTheDesignerIsHeld() {
        world = new World(folder);
        // Points A at (0, -60, 0) and B at (5, -56, 5).
        world.save(world.level, 0, -60, 0, true);
        world.save(world.level, 5, -56, 5, false);
        ClientLevel shown = world.client.level;
        shown.particles().clear();
        // Fifteen client ticks are expected to yield three markers per point, one spawn every five
        // ticks.
        for (int i = 0; i < 15; i++) {
            world.client.tick();
        }
        List<ClientLevel.Added> a = shown.particles().stream().filter(p -> p.options() == EvlatecMod.POINT_A).toList();
        assertEquals(3, a.size());
        // A marker is centred on the block in x and z and 1.25 above the saved y, so -60 becomes
        // -58.75.
        assertEquals(List.of(0.5, -58.75, 0.5), List.of(a.get(0).x(), a.get(0).y(), a.get(0).z()));
        assertNotNull(a.get(0).particle());
        // A non-null particle means the registered provider built a marker for that spawn.
        assertEquals(3, shown.particles().stream().filter(p -> p.options() == EvlatecMod.POINT_B && p.particle() != null).count());
        // Dust particles draw the outline; one sits at (6, -55, 6), one past B's block
        // coordinates, the far corner of the box.
        assertTrue(shown.particles().stream().anyMatch(p -> p.options() instanceof DustParticleOptions && p.x() == 6 && p.y() == -55 && p.z() == 6));

        shown.particles().clear();
        // With the designer gone from the hand, no particle of any kind is spawned.
        world.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        for (int i = 0; i < 15; i++) {
            world.client.tick();
        }
        assertTrue(shown.particles().isEmpty());
    }

    @Test
    void settingsAreKeptInTheJournalAcrossARestart() throws IOException {
        world = new World(folder);
        world.use();
        world.press("ui.settings");
        // Labels show the current value and a press moves it on, so office becomes hotel and
        // medium becomes high, stored as preset 1 and amount 2.
        world.client.gui.press(text("ui.mode") + ": " + text("preset.office"));
        world.client.gui.press(text("ui.floors") + ": " + text("floor.medium"));
        // A slider at 0.42 is saved as sea 40, and the restarted menu shows the ratio as 60 and
        // 40.
        world.client.gui.slide(0.42);
        // A tick carries the settings to the server before close stops it.
        world.tick();
        world.close();
        // Preferences are keyed by the player's UUID string.
        JsonObject saved = journal(folder).getAsJsonObject("preferences").getAsJsonObject(world.player.getUUID().toString());
        assertEquals(List.of(1, 2, 40), List.of(saved.get("preset").getAsInt(), saved.get("amount").getAsInt(), saved.get("sea").getAsInt()));

        world = new World(folder);
        world.use();
        world.press("ui.settings");
        assertEquals(List.of(text("ui.mode") + ": " + text("preset.hotel"), text("ui.floors") + ": " + text("floor.high"), text("ui.ratio", 60, 40)),
            world.client.gui.render().subList(0, 3));
    }

    @Test
    void placeLightsUnderTheCeilingsInsideTheBoxAndJournalsThem() throws IOException {
        world = new World(folder).building();
        // Action 2 stores settings; sea 100 means every light is expected to be a sea lantern.
        world.act(2, 0, 1, 100);
        world.place();
        long lights = world.lights();
        assertTrue(lights > 0);
        assertEquals(lights, world.level.count(Blocks.SEA_LANTERN));
        // The first journal transaction holds one row per placed light.
        var rows = journal(folder).getAsJsonArray("transactions").get(0).getAsJsonObject().getAsJsonArray("rows");
        assertEquals(lights, rows.size());
        for (var row : rows) {
            JsonObject r = row.getAsJsonObject();
            BlockPos at = new BlockPos(r.get("x").getAsInt(), r.get("y").getAsInt(), r.get("z").getAsInt());
            assertTrue(world.level.getBlockState(at).is(Blocks.SEA_LANTERN));
            // Each light sits under white concrete, strictly inside the box in x and z and below
            // its top.
            assertTrue(world.level.getBlockState(at.above()).is(Blocks.WHITE_CONCRETE));
            assertTrue(at.getX() > World.X0 && at.getX() < World.X1 && at.getZ() > World.Z0 && at.getZ() < World.Z1 && at.getY() < World.Y1);
        }
    }

    @Test
    void stopFromTheMenuKeepsPlacedLightsAsAnInterruptedBuild() throws IOException {
        world = new World(folder).building();
        world.startPlacing();
        // Lights next to the chunk at 0, 1 wait for it to load, so the job is still running.
        world.level.setChunkLoaded(0, 1, false);
        // Stop is pressed only once some light is placed, while the job is still waiting.
        world.until(() -> world.lights() > 0, "placed lights");
        world.use();
        // The menu offers Stop while the job runs, a button absent from the idle menu listed
        // earlier.
        world.press("ui.stop");
        world.until("error.stopped");
        long lights = world.lights();
        JsonObject build = journal(folder).getAsJsonArray("transactions").get(0).getAsJsonObject();
        // The stopped build is kept as interrupted, with one row per light already placed.
        assertEquals("interrupted", build.get("state").getAsString());
        assertEquals(lights, build.getAsJsonArray("rows").size());
        assertTrue(lights > 0);
    }

    @Test
    void undoAfterConfirmationRemovesTheLastBuild() throws IOException {
        world = new World(folder).building();
        world.place();
        assertTrue(world.lights() > 0);
        world.use();
        world.press("ui.undo");
        // The first Undo press only asks for confirmation; a second press on the same label starts
        // the job.
        assertEquals(text("ui.undo_confirm"), world.client.gui.render().getLast());
        world.press("ui.undo");
        world.until("notice.done");
        assertEquals(0, world.lights());
        // A finished undo removes the build from the journal, so a further Undo reports nothing to
        // undo.
        assertEquals(0, journal(folder).getAsJsonArray("transactions").size());
        world.act(4);
        assertEquals(text("error.undo_missing"), world.lastOverlay());
    }

    @Test
    void theJournalIsLoadedAtServerStart() {
        world = new World(folder).building();
        world.place();
        world.close();
        // The new World reads the journal left in the same folder, so Undo finds the build placed
        // before the restart.
        world = new World(folder);
        world.act(4);
        world.until("notice.done");
        assertEquals(0, world.lights());
    }

    @Test
    void leavingDropsPointsAndClientStateButKeepsPreferences() {
        world = new World(folder);
        // Preset 1, hotel, is stored before leaving and is expected back after rejoining.
        world.act(2, 1, 1, 70);
        world.save(world.level, 0, -60, 0, true);
        world.save(world.level, 5, -56, 5, false);
        // Leaving and joining again at level 4 gives a new client and player; the saved points are
        // gone and no markers are drawn.
        world.client.leave();
        world.join(4);
        for (int i = 0; i < 15; i++) {
            world.tick();
        }
        assertTrue(world.client.level.particles().isEmpty());
        world.use();
        assertEquals("A: -   B: -", world.client.gui.render().getLast());
        world.press("ui.settings");
        assertEquals(text("ui.mode") + ": " + text("preset.hotel"), world.client.gui.render().getFirst());
    }
}
