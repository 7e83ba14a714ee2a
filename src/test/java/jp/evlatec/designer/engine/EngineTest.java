/*
 * Tests EvlatecEngine's pure parts: block classification, ratio clamping, selection bounds, and
 * the analysis that turns a grid of classified cells into a light plan. Grids are either drawn by
 * hand with shell or read from the example's building placed in a new overworld. Plans use a fixed
 * seed and medium floors, so two analyses of one grid can be compared, and the plan's grouping and
 * sea lantern share can be checked against the preset and ratio.
 */
package jp.evlatec.designer.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import example.DesignerExample;
import jp.evlatec.designer.World;
import jp.evlatec.designer.engine.EvlatecEngine.Bounds;
import jp.evlatec.designer.engine.EvlatecEngine.FloorAmount;
import jp.evlatec.designer.engine.EvlatecEngine.Grid;
import jp.evlatec.designer.engine.EvlatecEngine.PlanPoint;
import jp.evlatec.designer.engine.EvlatecEngine.Point;
import jp.evlatec.designer.engine.EvlatecEngine.Preset;
import jp.evlatec.designer.engine.EvlatecEngine.Settings;
import jp.evlatec.designer.engine.EvlatecEngine.Size;
import jp.evlatec.designer.engine.EvlatecEngine.UserException;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EngineTest {
    /**
     * The example building's box, from (0, -60, 0) to (19, -48, 19).
     */
    static final Bounds BOX = Bounds.of(new Point(World.X0, World.Y0, World.Z0), new Point(World.X1, World.Y1, World.Z1));

    @TempDir
    Path folder;

    /** The example's building, read into a grid padded as the controller pads it. */
    Grid building() {
        ServerLevel level = new MinecraftServer(folder).overworld();
        DesignerExample.build(level, World.X0, World.Y0, World.Z0);
        // The box is 20 x 13 x 20, so the grid is 28 x 17 x 28 starting at (-4, -62, -4).
        Grid grid = new Grid(new Point(BOX.min().x() - 4, BOX.min().y() - 2, BOX.min().z() - 4), new Size(BOX.size().x() + 8, BOX.size().y() + 4, BOX.size().z() + 8));
        for (int y = 0; y < grid.size.y(); y++) {
            for (int z = 0; z < grid.size.z(); z++) {
                for (int x = 0; x < grid.size.x(); x++) {
                    // Each cell takes the class of the block at its world position, looked up by
                    // the block's registry key.
                    Point p = grid.world(x, y, z);
                    grid.set(x, y, z, EvlatecEngine.classify(BuiltInRegistries.BLOCK.getKey(level.getBlockState(new BlockPos(p.x(), p.y(), p.z())).getBlock()).toString()));
                }
            }
        }
        return grid;
    }

    /**
     * Seed 1847 and medium floors are fixed, so only preset and sea share vary between calls.
     */
    static List<PlanPoint> plan(Grid grid, Preset preset, int sea) {
        return EvlatecEngine.analyze(grid, BOX, Settings.of(preset, sea, 1847, FloorAmount.MEDIUM)).plan();
    }

    /** A shell of class 1 blocks from (x0, y0, z0) to (x1, y1, z1) around air. */
    static void shell(Grid g, int x0, int y0, int z0, int x1, int y1, int z1) {
        // A cell is set when any coordinate lies on a face, so the inside stays air.
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    if (x == x0 || x == x1 || y == y0 || y == y1 || z == z0 || z == z1) {
                        g.set(x, y, z, 1);
                    }
                }
            }
        }
    }

    static String error(Runnable run) {
        return assertThrows(UserException.class, run::run).key();
    }

    @Test
    void classifyAndClampRatio() {
        // Air is 0, concrete 1, glass panes 3; buttons, dirt and blocks from other namespaces fall
        // into 2.
        assertEquals(0, EvlatecEngine.classify("minecraft:air"));
        assertEquals(1, EvlatecEngine.classify("minecraft:white_concrete"));
        assertEquals(3, EvlatecEngine.classify("minecraft:glass_pane"));
        assertEquals(2, EvlatecEngine.classify("minecraft:stone_button"));
        assertEquals(2, EvlatecEngine.classify("minecraft:dirt"));
        assertEquals(2, EvlatecEngine.classify("othermod:stone"));
        // Ratios snap to the nearest multiple of 5 within 0 to 100: 72 gives 70, 73 gives 75, -8
        // gives 0 and 140 gives 100.
        assertEquals(List.of(70, 75, 0, 100), List.of(EvlatecEngine.clampRatio(72), EvlatecEngine.clampRatio(73), EvlatecEngine.clampRatio(-8), EvlatecEngine.clampRatio(140)));
    }

    @Test
    void boundsRefuseTooSmallAndTooLargeBoxes() {
        Point o = new Point(0, 0, 0);
        // Sizes count both ends: a width of 2 or a height of 3 is refused, a width of 257 or 256 x
        // 384 x 256 is too large, and 256 x 4 x 3 is accepted from corners given in either order.
        assertEquals("error.points_required", error(() -> Bounds.of(o, null)));
        assertEquals("error.bounds_small", error(() -> Bounds.of(o, new Point(1, 9, 9))));
        assertEquals("error.bounds_small", error(() -> Bounds.of(o, new Point(9, 2, 9))));
        assertEquals("error.bounds_large", error(() -> Bounds.of(o, new Point(256, 9, 9))));
        assertEquals("error.bounds_large", error(() -> Bounds.of(o, new Point(255, 383, 255))));
        assertEquals(new Size(256, 4, 3), Bounds.of(new Point(255, 3, 2), o).size());
    }

    @Test
    void analyzeReportsHollowThenPartialThenNoInterior() {
        // An empty 30 x 20 x 20 grid with a selection from x 8 to 27 encloses nothing.
        Grid g = new Grid(new Point(0, 0, 0), new Size(30, 20, 20));
        Bounds selection = Bounds.of(new Point(8, 0, 0), new Point(27, 19, 19));
        assertEquals("error.no_interior", error(() -> EvlatecEngine.analyze(g, selection, Settings.defaults())));
        // Three rooms of four cells in a row, the first cut by the selection.
        shell(g, 3, 0, 3, 6, 4, 6);
        // Shared walls at x 6 and x 9 join the rooms into one row that crosses the selection's
        // edge at x 8.
        shell(g, 6, 0, 3, 9, 4, 6);
        shell(g, 9, 0, 3, 12, 4, 6);
        // With a room reaching past the edge, the analysis reports a partial building.
        assertEquals("error.partial", error(() -> EvlatecEngine.analyze(g, selection, Settings.defaults())));
        // One storey 16 blocks high.
        shell(g, 15, 0, 3, 26, 16, 14);
        // The storey holds 15 air cells between its y 0 and 16 slabs; hollow is reported while the
        // rooms crossing the edge are still in the grid.
        assertEquals("error.hollow", error(() -> EvlatecEngine.analyze(g, selection, Settings.defaults())));
    }

    @Test
    void aPlanRepeatsForOneSeed() {
        // Two analyses of one grid must give the same points and types in the same order.
        Grid grid = building();
        assertEquals(plan(grid, Preset.HOTEL, 40).stream().map(p -> p.point() + p.type).toList(),
            plan(grid, Preset.HOTEL, 40).stream().map(p -> p.point() + p.type).toList());
    }

    @Test
    void officeLightsWholeFloorsAndHotelLightsRoomBlocks() {
        Grid grid = building();
        Map<Integer, String> floorType = new HashMap<>();
        // Office points have no group, share one type per height and lie inside the box.
        for (PlanPoint p : plan(grid, Preset.OFFICE, 50)) {
            assertNull(p.group);
            assertEquals(floorType.computeIfAbsent(p.y, y -> p.type), p.type);
            assertTrue(BOX.contains(p.point()));
        }
        Map<String, List<PlanPoint>> blocks = new HashMap<>();
        // Hotel points form at least two groups of 3 to 5 points, each group of one type.
        for (PlanPoint p : plan(grid, Preset.HOTEL, 50)) {
            blocks.computeIfAbsent(p.group, k -> new ArrayList<>()).add(p);
        }
        assertTrue(blocks.size() >= 2);
        for (List<PlanPoint> block : blocks.values()) {
            assertTrue(block.size() >= 3 && block.size() <= 5);
            assertTrue(block.stream().allMatch(p -> p.type.equals(block.getFirst().type)));
        }
    }

    @Test
    void theSeaLanternShareIsTheClosestSumOfWholeBlocks() {
        Grid grid = building();
        // Sea 0 gives no sea lanterns and sea 100 gives only sea lanterns.
        assertTrue(plan(grid, Preset.HOTEL, 0).stream().noneMatch(PlanPoint::seaLantern));
        assertTrue(plan(grid, Preset.HOTEL, 100).stream().allMatch(PlanPoint::seaLantern));
        List<PlanPoint> plan = plan(grid, Preset.HOTEL, 40);
        Map<String, Integer> sizes = new HashMap<>();
        plan.forEach(p -> sizes.merge(p.group, 1, Integer::sum));
        // Subset sum over group sizes: reachable[s] marks that whole groups can hold exactly s
        // points, and walking sums downward uses each group at most once.
        boolean[] reachable = new boolean[plan.size() + 1];
        reachable[0] = true;
        for (int size : sizes.values()) {
            for (int sum = plan.size() - size; sum >= 0; sum--) {
                reachable[sum + size] |= reachable[sum];
            }
        }
        // Only a strictly closer sum replaces best, so ties keep the smaller; with four groups of
        // 5 the target is 8, and sums 5 and 10 lie 3 and 2 away, so 10 is expected.
        int target = Math.round(plan.size() * 0.4f);
        int best = 0;
        for (int sum = 1; sum <= plan.size(); sum++) {
            if (reachable[sum] && Math.abs(sum - target) < Math.abs(best - target)) {
                best = sum;
            }
        }
        assertEquals(best, plan.stream().filter(PlanPoint::seaLantern).count());
        // At 40 percent the plan must mix both light types.
        assertTrue(best > 0 && best < plan.size());
    }
}
