/*
 * Drives the server's checks on designer actions through the World fixture, which sends Action
 * packets and ticks server and client so each answer lands in the player's overlay messages. Each
 * test builds a World in a temporary folder, and the AfterEach hook closes whichever instance the
 * field holds last, so a test that replaces it closes the earlier one itself. Long jobs are
 * followed with until, which ticks until the expected notice is shown.
 */
package jp.evlatec.designer;

import static jp.evlatec.designer.World.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import example.DesignerExample;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The controller's checks, each answered with its own notice, and the jobs' waiting and failing. */
class ControllerTest {
    @TempDir
    Path folder;
    World world;

    @AfterEach
    void leave() {
        world.close();
    }

    @Test
    void requestsAreCheckedForOperatorDesignerAndRange() {
        // Operator level 1 instead of the fixture's default 4 makes saving point A fail with the
        // operator notice as the only message.
        world = new World(folder, 1);
        world.act(0);
        assertEquals(List.of(text("error.operator_required")), world.overlay());
        world.close();

        world = new World(folder);
        // With both hands empty the save is refused; the designer in the off hand is enough for
        // the same action to succeed.
        world.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        world.act(0);
        assertEquals(text("error.tool_required"), world.lastOverlay());
        world.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(EvlatecMod.DESIGNER));
        world.act(0);
        assertEquals(text("notice.point_saved", "A"), world.lastOverlay());

        // Each row is action, preset, amount and sea, with one field out of range: action 7,
        // preset 2, amount 3 or sea 101.
        for (int[] request : new int[][] {{7, 0, 1, 70}, {2, 2, 1, 70}, {2, 0, 3, 70}, {2, 0, 1, 101}}) {
            // Clearing first makes the single expected message the answer to this request alone.
            world.player.overlayMessages().clear();
            world.act(request[0], request[1], request[2], request[3]);
            assertEquals(List.of(text("error.invalid_request")), world.overlay());
        }
    }

    @Test
    void placeNeedsBothPointsInThisDimensionAndInsideTheHeight() {
        world = new World(folder);
        world.act(3);
        assertEquals(text("error.points_required"), world.lastOverlay());
        world.save(world.level, 0, -60, 0, true);
        world.save(world.level, 9, -50, 9, false);
        // Points saved in the overworld do not count once the player stands in the nether.
        world.player.moveTo(world.server.nether(), 0, 70, 0);
        world.act(3);
        assertEquals(text("error.wrong_dimension"), world.lastOverlay());

        // A box reaching y 260 is refused for the nether's height; lowering B to 251 leaves a box
        // 2 blocks tall, which is refused as too small.
        world.save(world.server.nether(), 0, 250, 0, true);
        world.save(world.server.nether(), 9, 260, 9, false);
        world.act(3);
        assertEquals(text("error.height"), world.lastOverlay());
        world.save(world.server.nether(), 9, 251, 9, false);
        world.act(3);
        assertEquals(text("error.bounds_small"), world.lastOverlay());
    }

    @Test
    void oneJobRunsAtATimeAndUndoNeedsARecordedBuild() {
        world = new World(folder).building();
        world.act(4);
        assertEquals(text("error.undo_missing"), world.lastOverlay());
        // Chunk 1, 1 covers blocks 16 to 31, overlapping the box's 0 to 19, so the scan waits and
        // the job stays running for the next two requests.
        world.level.setChunkLoaded(1, 1, false);
        world.startPlacing();
        world.player.overlayMessages().clear();
        world.act(3);
        world.act(4);
        // Both Place and Undo sent while the job runs are refused with the same notice.
        assertEquals(2, world.overlay().stream().filter(text("error.job_running")::equals).count());
    }

    @Test
    void theScanWaitsOnAnUnloadedChunkInsideTheBoxAndGoesOnOnceLoaded() {
        world = new World(folder).building();
        world.level.setChunkLoaded(1, 1, false);
        world.startPlacing();
        world.tick();
        assertEquals(text("status.waiting_chunks"), world.lastOverlay());
        world.level.setChunkLoaded(1, 1, true);
        // Reloading the chunk lets the same job continue to completion without a new request.
        world.until("notice.done");
        assertTrue(world.lights() > 0);
    }

    @Test
    void stoppingTheServerCancelsTheRunningJob() {
        world = new World(folder).building();
        world.level.setChunkLoaded(1, 1, false);
        world.startPlacing();
        // A fresh World over the same folder is expected to accept Place and finish it after the
        // waiting job's server was stopped.
        world.close();
        world = new World(folder).building();
        world.place();
        assertTrue(world.lights() > 0);
    }

    @Test
    void unloadedCellsOutsideTheBoxDoNotHoldTheScan() {
        world = new World(folder).building();
        // Chunk -1, -1 covers blocks -16 to -1, outside the box, so the scan is expected to finish
        // without waiting.
        world.level.setChunkLoaded(-1, -1, false);
        world.place();
        assertTrue(world.lights() > 0);
    }

    @Test
    void aBuildingFilledUnderThePlacingEndsWithNoLightsAndNoJournalEntry() throws Exception {
        world = new World(folder).building();
        world.startPlacing();
        // The scan has read the box; the spots are filled before the analysis is placed.
        DesignerExample.fill(world.level, Blocks.STONE, World.X0 + 1, World.Y0 + 1, World.Z0 + 1, World.X1 - 1, World.Y1 - 1, World.Z1 - 1);
        // A build that placed nothing ends with an error and leaves the journal's transactions
        // empty.
        world.until("error.no_lights_placed");
        assertEquals(0, world.lights());
        assertTrue(Files.readString(folder.resolve("data/evlatec_undo.json")).contains("\"transactions\": []"));
    }

    @Test
    void undoLeavesChangedBlocksAndSaysSo() {
        world = new World(folder).building();
        world.place();
        BlockPos light = null;
        for (int x = World.X0; x <= World.X1; x++) {
            for (int y = World.Y0; y <= World.Y1; y++) {
                for (int z = World.Z0; z <= World.Z1; z++) {
                    BlockPos at = new BlockPos(x, y, z);
                    if (world.level.getBlockState(at).is(Blocks.SEA_LANTERN) || world.level.getBlockState(at).is(Blocks.GLOWSTONE)) {
                        light = at;
                    }
                }
            }
        }
        // One light is replaced by stone before Undo, so the undo meets a block it did not place.
        world.level.setBlock(light, Blocks.STONE.defaultBlockState(), 2);
        world.act(4);
        // Undo finishes with the conflicts notice, removes the other lights and leaves the stone.
        world.until("notice.done_conflicts");
        assertEquals(0, world.lights());
        assertTrue(world.level.getBlockState(light).is(Blocks.STONE));
    }
}
