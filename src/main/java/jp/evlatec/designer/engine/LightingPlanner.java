/*
 * Plans where light blocks go in a building grid. Rooms are grouped into floors per building, and
 * the floors are ordered so that lighting any leading share spreads the lit floors over the
 * height. On each lit floor, candidate cells are filtered, grouped into zones and spaced apart;
 * for the office and hotel presets they are then reshaped into strips or clusters. All randomness
 * comes from the deterministic noise hash of coordinates and a seed, so the same inputs always
 * give the same plan. plan calls the floor-ordering helpers first, then the zone, strip and
 * cluster builders per floor, and last assignMaterials, which splits each building's points
 * between sea lanterns and glowstone by a percentage.
 */
package jp.evlatec.designer.engine;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import jp.evlatec.designer.engine.EvlatecEngine.Bounds;
import jp.evlatec.designer.engine.EvlatecEngine.FloorAmount;
import jp.evlatec.designer.engine.EvlatecEngine.Grid;
import jp.evlatec.designer.engine.EvlatecEngine.PlanPoint;
import jp.evlatec.designer.engine.EvlatecEngine.Preset;
import jp.evlatec.designer.engine.EvlatecEngine.Room;
import jp.evlatec.designer.engine.EvlatecEngine.Settings;
import jp.evlatec.designer.engine.EvlatecEngine.UserException;

/**
 * All methods are static; the nested Floor, Candidate and Zone types hold mutable working state
 * for a single plan call.
 */
final class LightingPlanner {

    private LightingPlanner() {
    }

    /**
     * Hashes three ints and a seed to a value in [0, 1). The coordinates are spread by large
     * constants and XORed, then mixed by two xor-shift-and-multiply rounds. Callers add different
     * offsets to the seed to get independent streams from the same coordinates.
     */
    static double noise(int a, int b, int c, int seed) {
        int n = a * 73856093 ^ b * 19349663 ^ c * 83492791 ^ seed;
        n = (n ^ (n >>> 16)) * 0x45d9f3b;
        n = (n ^ (n >>> 16)) * 0x45d9f3b;
        // Reading the 32 bits as unsigned keeps the result non-negative, and dividing by 2^32
        // keeps even 0xFFFFFFFF just below 1.
        return Integer.toUnsignedLong(n ^ (n >>> 16)) / 4294967296.0;
    }

    /**
     * Checks a square of side 2 * gap - 1 centred on (x, z), in layer y and in the layer below it.
     * With gap 2 this is a 3x3 square; gap 1 checks only the cell itself; with gap 0 or less the
     * loops never run and the spot counts as clear.
     */
    static boolean clearOfGlass(Grid g, int x, int y, int z, int gap) {
        for (int dz = 1 - gap; dz < gap; dz++) {
            for (int dx = 1 - gap; dx < gap; dx++) {
                int inner = g.at(x + dx, y, z + dz);
                int outer = g.at(x + dx, y - 1, z + dz);
                // glass (code 3) and unknown cells both block the spot
                if (inner == 3 || inner == EvlatecEngine.UNKNOWN
                    || outer == 3 || outer == EvlatecEngine.UNKNOWN) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Orders floors by a smoothed per-height noise score, lowest first. A floor's score is 65% its
     * own noise plus 17.5% of each height neighbour's noise, so nearby floors get related scores.
     * At the bottom and the top, the missing neighbour is replaced by the floor's own noise under
     * another seed offset. All noise uses the lowest floor's minX and minZ, so only the heights,
     * that corner and the seed matter.
     */
    static List<Floor> rankFloors(List<Floor> floors, int seed) {
        var byHeight = new ArrayList<>(floors);
        byHeight.sort(Comparator.comparingInt(fl -> fl.floor));
        if (byHeight.isEmpty()) {
            return List.of();
        }
        var anchor = byHeight.getFirst();
        // Scores are keyed by height, so two Floor objects at the same height share the score
        // written last.
        var scores = new HashMap<Integer, Double>();
        for (int i = 0; i < byHeight.size(); i++) {
            var f = byHeight.get(i);
            double current = noise(anchor.minX, f.floor, anchor.minZ, seed + 91);
            double prev = i > 0 ? noise(anchor.minX, byHeight.get(i - 1).floor, anchor.minZ, seed + 91)
                : noise(anchor.minX, f.floor, anchor.minZ, seed + 1297);
            double next = i + 1 < byHeight.size()
                ? noise(anchor.minX, byHeight.get(i + 1).floor, anchor.minZ, seed + 91)
                : noise(anchor.minX, f.floor, anchor.minZ, seed + 2357);
            scores.put(f.floor, current * .65 + prev * .175 + next * .175);
        }
        var result = new ArrayList<>(floors);
        // Ascending score; List.sort is stable, so ties keep the input order.
        result.sort(Comparator.comparingDouble(fl -> scores.get(fl.floor)));
        return result;
    }

    /**
     * Reorders a full ranking so that any prefix of it is spread over the building's height; the
     * output holds every input floor once. It first takes the best-ranked floor from each of about
     * n / 5 contiguous height bands. It then adds one unchosen floor per pass, keeping the three
     * height thirds evenly filled and preferring floors far from those already chosen.
     */
    static List<Floor> balanceFloorBands(List<Floor> ranked, int seed) {
        // With fewer than three floors there are no thirds to balance, so a copy of the ranking is
        // returned.
        if (ranked.size() < 3) {
            return new ArrayList<>(ranked);
        }
        var byHeight = new ArrayList<>(ranked);
        byHeight.sort(Comparator.comparingInt(fl -> fl.floor));
        int n = byHeight.size();
        // Each floor's position in height order and in rank order, keyed by instance.
        var heightIndex = new IdentityHashMap<Floor, Integer>();
        var rankIndex = new IdentityHashMap<Floor, Integer>();
        for (int i = 0; i < n; i++) {
            heightIndex.put(byHeight.get(i), i);
            rankIndex.put(ranked.get(i), i);
        }
        // Example: 10 floors give round(2.0) = 2 bands, heights 0..4 and 5..9; 3 floors give
        // max(1, round(0.6)) = 1 band.
        int baseCount = Math.max(1, Math.round(n * .2F));
        var out = new ArrayList<Floor>();
        for (int band = 0; band < baseCount; band++) {
            // Integer division splits the floors into near-equal bands; with n = 7 and 2 bands the
            // ranges are [0, 3) and [3, 7).
            int start = band * n / baseCount;
            int end = (band + 1) * n / baseCount;
            var best = byHeight.get(start);
            for (int i = start + 1; i < end; i++) {
                if (rankIndex.get(byHeight.get(i)) < rankIndex.get(best)) {
                    best = byHeight.get(i);
                }
            }
            out.add(best);
        }
        // The band picks are emitted in ranking order, so the best-ranked one comes first.
        out.sort(Comparator.comparingInt(rankIndex::get));

        var chosen = Collections.newSetFromMap(new IdentityHashMap<Floor, Boolean>());
        chosen.addAll(out);
        while (out.size() < n) {
            var bandCounts = new int[3];
            var available = new boolean[3];
            for (var f : out) {
                // A floor's third is i * 3 / n capped at 2; with n = 10, indexes 0–3 are third 0,
                // 4–6 third 1 and 7–9 third 2.
                bandCounts[Math.min(2, heightIndex.get(f) * 3 / n)]++;
            }
            for (var f : byHeight) {
                if (!chosen.contains(f)) {
                    available[Math.min(2, heightIndex.get(f) * 3 / n)] = true;
                }
            }
            // least is the lowest fill count among thirds that still have unchosen floors, so a
            // third with nothing left cannot stall the choice.
            int least = Integer.MAX_VALUE;
            for (int band = 0; band < 3; band++) {
                if (available[band]) {
                    least = Math.min(least, bandCounts[band]);
                }
            }
            Floor best = null;
            double bestScore = Double.NEGATIVE_INFINITY;
            for (var f : byHeight) {
                if (chosen.contains(f)) {
                    continue;
                }
                int i = heightIndex.get(f);
                int band = Math.min(2, i * 3 / n);
                if (bandCounts[band] != least) {
                    continue;
                }
                int distance = n;
                for (var q : out) {
                    distance = Math.min(distance, Math.abs(i - heightIndex.get(q)));
                }
                // Score is the distance in height steps to the nearest chosen floor, plus up to 5
                // of noise, minus under 0.35 for a worse rank. Distance gaps of six or more steps
                // therefore always decide, while smaller gaps can be overturned by noise.
                double score = distance + noise(i, out.size(), seed, seed + 4201) * 5
                    - (double) rankIndex.get(f) / n * .35;
                if (score > bestScore) {
                    best = f;
                    bestScore = score;
                }
            }
            chosen.add(best);
            out.add(best);
        }
        return out;
    }

    /**
     * Penalty for a set of lit floor indexes 0..n-1; lower is better. Each floor of the longest
     * dark run beyond maxDark costs 10,000. In every 8-floor window, each lit floor below low or
     * above high costs 800. Each floor of difference between the fullest and emptiest third costs
     * 80, and the run length is added as a tie-breaker. Example: n = 10, {0, 5}, low 1, high 3,
     * maxDark 6: run 4, windows hold 2, 1, 1, thirds [1, 1, 0], so the result is 84.
     */
    private static double selectionMetrics(int n, Set<Integer> selected, int low, int high, int maxDark) {
        int longest = 0;
        int run = 0;
        double penalty = 0;
        for (int i = 0; i < n; i++) {
            if (selected.contains(i)) {
                longest = Math.max(longest, run);
                run = 0;
            } else {
                run++;
            }
        }
        // Closes a dark run that reaches the top floor.
        longest = Math.max(longest, run);
        if (longest > maxDark) {
            penalty += (longest - maxDark) * 10_000;
        }
        // Buildings with fewer than eight floors skip the window rule.
        if (n >= 8) {
            for (int start = 0; start <= n - 8; start++) {
                int count = 0;
                for (int i = start; i < start + 8; i++) {
                    if (selected.contains(i)) {
                        count++;
                    }
                }
                if (count < low) {
                    penalty += (low - count) * 800;
                }
                if (count > high) {
                    penalty += (count - high) * 800;
                }
            }
        }
        var thirds = new int[3];
        for (int i : selected) {
            thirds[Math.min(2, i * 3 / n)]++;
        }
        penalty += (Arrays.stream(thirds).max().orElse(0) - Arrays.stream(thirds).min().orElse(0)) * 80;
        return penalty + longest;
    }

    /**
     * Orders office floors in four cumulative stages so that lighting any leading share keeps dark
     * runs short; every floor appears once in the output. Each stage grows the lit set to its
     * share by lighting the middle of the longest dark run, then by picking the lowest
     * selectionMetrics. It then repairs any run that is still too long by swapping out floors
     * added in that stage. Floors from earlier stages are never removed, so each stage's additions
     * form one block of the output.
     */
    static List<Floor> officeFloorOrder(List<Floor> floors, int seed) {
        var byHeight = new ArrayList<>(floors);
        byHeight.sort(Comparator.comparingInt(fl -> fl.floor));
        int n = byHeight.size();
        // Fewer than three floors are returned in height order.
        if (n < 3) {
            return byHeight;
        }
        // Height indexes; insertion order sets the order in which the repair loop tries removals.
        var chosen = new LinkedHashSet<Integer>();
        var out = new ArrayList<Floor>();
        // per stage: share of floors, min and max lit per 8-floor window, longest dark run allowed
        double[][] stages = {{.25, 1, 3, 6}, {.5, 3, 5, 3}, {.65, 4, 7, 2}, {1, 8, 8, 0}};
        for (var stage : stages) {
            var protectedSet = new HashSet<>(chosen);
            // Example with n = 10: the targets are round(2.5) = 3, 5, round(6.5) = 7 and 10, since
            // Math.round on a float rounds halves up.
            int target = Math.min(n, Math.round(n * (float) stage[0]));
            // Example: n = 10 in stage one (maxDark 6). The whole building is one dark run of 10,
            // so index 5 is lit. The longest run is then 0..4 (length 5), which is within 6, so
            // this loop stops and the scoring loop adds the rest.
            while (chosen.size() < target) {
                var longest = new ArrayList<Integer>();
                var run = new ArrayList<Integer>();
                // Running i up to n closes the last run; on equal lengths the lower run wins
                // because the comparison is strict.
                for (int i = 0; i <= n; i++) {
                    if (i < n && !chosen.contains(i)) {
                        run.add(i);
                    } else {
                        if (run.size() > longest.size()) {
                            longest = run;
                        }
                        run = new ArrayList<>();
                    }
                }
                if (longest.size() <= (int) stage[3]) {
                    break;
                }
                chosen.add(longest.get(longest.size() / 2));
            }
            // Tries each unlit floor and keeps the trial set with the lowest score. Penalties are
            // whole numbers and the noise is below 1, so the noise only decides between trial sets
            // with equal penalty.
            while (chosen.size() < target) {
                int best = -1;
                double bestScore = Double.POSITIVE_INFINITY;
                for (int i = 0; i < n; i++) {
                    if (chosen.contains(i)) {
                        continue;
                    }
                    var trial = new HashSet<>(chosen);
                    trial.add(i);
                    var f = byHeight.get(i);
                    double score = selectionMetrics(
                        n, trial, (int) stage[1], (int) stage[2], (int) stage[3]
                    ) + noise(f.minX, f.floor, f.minZ, seed + 4103);
                    if (score < bestScore) {
                        best = i;
                        bestScore = score;
                    }
                }
                chosen.add(best);
            }
            // Repair runs at most n rounds. Each round lights the middle of the longest dark run
            // and unlights the floor from this stage whose removal scores best, so the count stays
            // at the target. It stops once runs are within maxDark or when no floor from this
            // stage can be removed.
            for (int repair = 0; repair < n; repair++) {
                var longest = new ArrayList<Integer>();
                var run = new ArrayList<Integer>();
                for (int i = 0; i <= n; i++) {
                    if (i < n && !chosen.contains(i)) {
                        run.add(i);
                    } else {
                        if (run.size() > longest.size()) {
                            longest = run;
                        }
                        run = new ArrayList<>();
                    }
                }
                if (longest.size() <= (int) stage[3]) {
                    break;
                }
                int add = longest.get(longest.size() / 2);
                int remove = -1;
                double bestScore = Double.POSITIVE_INFINITY;
                for (int candidate : chosen) {
                    if (protectedSet.contains(candidate)) {
                        continue;
                    }
                    var trial = new HashSet<>(chosen);
                    trial.remove(candidate);
                    trial.add(add);
                    var f = byHeight.get(candidate);
                    double score = selectionMetrics(
                        n, trial, (int) stage[1], (int) stage[2], (int) stage[3]
                    ) + noise(f.minX, f.floor, f.minZ, seed + 4111);
                    if (score < bestScore) {
                        remove = candidate;
                        bestScore = score;
                    }
                }
                if (remove < 0) {
                    break;
                }
                chosen.remove(remove);
                chosen.add(add);
            }
            // Only indexes added in this stage are emitted here, shuffled by noise, after all
            // earlier stages' floors.
            var additions = chosen.stream()
                .filter(idx -> !protectedSet.contains(idx))
                .collect(Collectors.toCollection(ArrayList::new));
            additions.sort(Comparator.comparingDouble(idx -> {
                var fl = byHeight.get(idx);
                return noise(fl.minX, fl.floor, fl.minZ, seed + 4121);
            }));
            for (int i : additions) {
                out.add(byHeight.get(i));
            }
        }
        return out;
    }

    /**
     * Index of the nearest face of the floor bounds: 0 = minZ, 1 = maxX, 2 = maxZ, 3 = minX; ties
     * go to the lower index. Example: bounds x 0..20, z 0..10 and point (5, 3) give distances {3,
     * 15, 7, 5}, so side 0.
     */
    private static int facadeOf(Candidate p, Floor f) {
        int[] distances = {p.z - f.minZ, f.maxX - p.x, f.maxZ - p.z, p.x - f.minX};
        int side = 0;
        for (int i = 1; i < 4; i++) {
            if (distances[i] < distances[side]) {
                side = i;
            }
        }
        return side;
    }

    /**
     * Position along the face in 10-block steps: measured in X for sides 0 and 2, in Z otherwise.
     * x = minX + 23 on side 0 gives segment 2.
     */
    private static int facadeSegment(Candidate p, Floor f, int side) {
        return (side == 0 || side == 2 ? p.x - f.minX : p.z - f.minZ) / 10;
    }

    /**
     * Chooses the lit office zones per facade side. On each side, the lowest-noise 75% of zones
     * (rounded up, at least one) are lit. Then any three adjacent segments that are all dark get
     * their middle one lit, so no three adjacent segments on a side stay dark.
     */
    private static Set<String> officeBrightZones(List<Zone> zoneList, int seed) {
        var bright = new HashSet<String>();
        var bySide = new LinkedHashMap<Integer, List<Zone>>();
        for (var z : zoneList) {
            bySide.computeIfAbsent(z.side, ignored -> new ArrayList<>()).add(z);
        }
        for (var entry : bySide.entrySet()) {
            int side = entry.getKey();
            var zones = entry.getValue();
            // The per-side lists are built here, so sorting them leaves the caller's zone list
            // unchanged.
            zones.sort(Comparator.comparingInt(zn -> zn.segment));
            var ranked = new ArrayList<>(zones);
            ranked.sort(Comparator.comparingDouble(zn -> noise(zn.segment, side, 0, seed + 5101)));
            // Example: 5 zones on a side give ceil(3.75) = 4 lit zones; a single zone gives 1.
            for (var zn : ranked.subList(0, Math.max(1, (int) Math.ceil(zones.size() * .75)))) {
                bright.add(zn.key);
            }
            for (int i = 0; i + 2 < zones.size(); i++) {
                var run = zones.subList(i, i + 3);
                // Segments are unique within a side, so a span of exactly 2 means three adjacent
                // segments. The bright set is updated during the scan, so a middle lit here counts
                // for the next triples.
                if (run.get(2).segment - run.get(0).segment == 2
                    && run.stream().noneMatch(zn -> bright.contains(zn.key))) {
                    bright.add(run.get(1).key);
                }
            }
        }
        return bright;
    }

    /**
     * Interleaves the pool by facade side. Each side's points are sorted by score, with noise
     * breaking ties, and the sides are put in noise order. Each round then takes one point from
     * every non-empty side. Example: side A with three points and B with one, in that order, give
     * A1, B1, A2, A3.
     */
    private static List<Candidate> balancedOfficePool(Map<String, Candidate> pool, int seed) {
        var sides = new LinkedHashMap<Integer, List<Candidate>>();
        for (var p : pool.values()) {
            sides.computeIfAbsent(p.side, ignored -> new ArrayList<>()).add(p);
        }
        for (var list : sides.values()) {
            list.sort(Comparator.comparingDouble((Candidate pt) -> pt.score)
                .thenComparingDouble(pt -> noise(pt.x, pt.y, pt.z, seed + 5201)));
        }
        var keys = new ArrayList<>(sides.keySet());
        keys.sort(Comparator.comparingDouble(sd -> noise(sd, 0, 0, seed + 5203)));
        var out = new ArrayList<Candidate>();
        for (boolean remaining = true; remaining; ) {
            remaining = false;
            for (int side : keys) {
                if (!sides.get(side).isEmpty()) {
                    out.add(sides.get(side).removeFirst());
                    remaining = true;
                }
            }
        }
        return out;
    }

    /**
     * Rebuilds a hotel floor's lights as blocks of three to five cells around spread-out centres,
     * aiming at targetBlocks in total. Candidates are bucketed into 9x9 cells with one
     * representative each, and centres are picked among those by farthest-point picking. Each
     * centre grows a straight line or, failing that, a breadth-first patch. A centre that reaches
     * fewer than three cells adds nothing, so the result can fall short of the target.
     */
    private static List<Candidate> hotelClusters(
        List<Candidate> candidates,
        List<Candidate> anchors,
        Floor f,
        int seed,
        int targetBlocks
    ) {
        // Position key to candidate, for neighbour lookups by coordinates.
        var available = new LinkedHashMap<String, Candidate>();
        for (var p : candidates) {
            available.put(posKey(p), p);
        }
        var cells = new LinkedHashMap<String, List<Candidate>>();
        for (var p : candidates) {
            // floorDiv keeps negative coordinates in the right cell: -1 maps to cell -1, not 0.
            cells.computeIfAbsent(
                    Math.floorDiv(p.x, 9) + "," + Math.floorDiv(p.z, 9),
                    ignored -> new ArrayList<>()
                )
                .add(p);
        }
        var choices = new ArrayList<Candidate>();
        for (var entry : cells.entrySet()) {
            var parts = entry.getKey().split(",");
            int cx = Integer.parseInt(parts[0]);
            int cz = Integer.parseInt(parts[1]);
            // A cell's representative is an anchored candidate if one exists, else the candidate
            // nearest the cell centre at cx * 9 + 4.5.
            entry.getValue().sort(Comparator.comparing((Candidate pt) -> pt.anchored)
                .reversed()
                .thenComparingDouble(pt -> sq(pt.x - (cx * 9 + 4.5)) + sq(pt.z - (cz * 9 + 4.5))));
            choices.add(entry.getValue().getFirst());
        }
        // The centre count keeps the target reachable with blocks of 3 to 5: at least ceil(t / 5),
        // at most t / 3, otherwise about t / 4. Example: t = 14 gives min 3, max 4 and round(3.5)
        // = 4 centres; t below 3 gives none.
        int minCenters = (int) Math.ceil(targetBlocks / 5.0);
        int maxCenters = targetBlocks / 3;
        int centerCount = maxCenters < 1
            ? 0
            : Math.min(
                choices.size(),
                Math.max(minCenters, Math.min(maxCenters, Math.round(targetBlocks / 4F)))
            );
        var remaining = new ArrayList<>(choices);
        remaining.sort(Comparator.comparingDouble(pt -> noise(pt.x, pt.y, pt.z, seed + 6101)));
        var centers = new ArrayList<Candidate>();
        if (centerCount > 0 && !remaining.isEmpty()) {
            centers.add(remaining.removeFirst());
        }
        // farthest-point picking of cluster centers
        while (centers.size() < centerCount && !remaining.isEmpty()) {
            int best = 0;
            double bestScore = -1;
            for (int i = 0; i < remaining.size(); i++) {
                var p = remaining.get(i);
                double nearest = Double.POSITIVE_INFINITY;
                for (var q : centers) {
                    nearest = Math.min(nearest, sq(p.x - q.x) + sq(p.z - q.z));
                }
                // Squared distance to the nearest centre, scaled by a noise factor in [0.85,
                // 1.15), so far points usually win but not always the farthest.
                double score = nearest * (.85 + noise(p.x, f.floor, p.z, seed + 6111) * .3);
                if (score > bestScore) {
                    bestScore = score;
                    best = i;
                }
            }
            centers.add(remaining.remove(best));
        }
        var used = new HashSet<String>();
        var result = new ArrayList<Candidate>();
        for (int ci = 0; ci < centers.size(); ci++) {
            var p = centers.get(ci);
            // minNow and maxNow leave each later centre room for 3 to 5 blocks. Example: target 14
            // with four centres, first centre: minNow = max(3, 14 - 15) = 3 and maxNow = min(5, 14
            // - 9) = 5, so wanted is round(3.5) = 4, shifted by jitter within 3..5.
            int remainingBlocks = Math.max(0, targetBlocks - result.size());
            int left = centers.size() - ci;
            int minNow = Math.max(3, remainingBlocks - 5 * (left - 1));
            int maxNow = Math.min(5, remainingBlocks - 3 * (left - 1));
            double roll = noise(p.x, f.floor, p.z, seed + 6103);
            int jitter = roll < .25 ? -1 : roll > .75 ? 1 : 0;
            // If minNow exceeds maxNow, minNow wins.
            int wanted = Math.max(
                minNow,
                Math.min(maxNow, Math.round(remainingBlocks / (float) left) + jitter)
            );
            int side = facadeOf(p, f);
            // Directions along the centre's facade are tried first; since the comparison is
            // strict, an equally long later line does not replace an earlier one.
            int[][] dirs = side == 0 || side == 2
                ? new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}
                : new int[][] {{0, 1}, {0, -1}, {1, 0}, {-1, 0}};
            var best = new ArrayList<Candidate>();
            for (var dir : dirs) {
                var line = new ArrayList<Candidate>();
                // As in the flood fill below, a centre already used by another block is skipped.
                if (!used.contains(posKey(p))) {
                    line.add(p);
                }
                // A line holds at most wanted cells and ends at the first missing or used
                // position.
                for (int step = 1; step < wanted; step++) {
                    var q = available.get(
                        key(p.x + dir[0] * step, p.y, p.z + dir[1] * step)
                    );
                    if (q == null || used.contains(posKey(q))) {
                        break;
                    }
                    line.add(q);
                }
                if (line.size() > best.size()) {
                    best = line;
                }
            }
            // no straight run long enough: flood-fill around the center instead
            if (best.size() < 3) {
                // Used cells are still walked through, just not collected, so the patch can reach
                // past another block and need not be contiguous.
                var queue = new ArrayDeque<Candidate>();
                queue.add(p);
                var seen = new HashSet<String>();
                seen.add(posKey(p));
                var found = new ArrayList<Candidate>();
                while (!queue.isEmpty() && found.size() < wanted) {
                    var q = queue.removeFirst();
                    if (!used.contains(posKey(q))) {
                        found.add(q);
                    }
                    for (int[] dir : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                        var n = available.get(key(q.x + dir[0], q.y, q.z + dir[1]));
                        if (n != null && seen.add(posKey(n))) {
                            queue.addLast(n);
                        }
                    }
                }
                if (found.size() > best.size()) {
                    best = found;
                }
            }
            // Patches under three cells are dropped. The group name, built from the floor and the
            // centre index, lets assignMaterials give a whole block one material.
            if (best.size() >= 3) {
                var group = "hotel:" + f.floor + ":" + ci;
                for (var q : best.subList(0, Math.min(wanted, best.size()))) {
                    used.add(posKey(q));
                    var copy = q.copy();
                    copy.group = group;
                    result.add(copy);
                }
            }
        }
        return result;
    }

    /**
     * Rebuilds an office floor's lights as short straight strips starting at the points already
     * selected. Each strip has floorLength cells, and the first start on each side may get one
     * cell fewer. A strip runs in whichever of four directions, tried from a noise-chosen
     * rotation, gives the longest line of free candidates. Every cell is tagged with its start's
     * side.
     */
    private static List<Candidate> officeStrips(
        List<Candidate> candidates,
        List<Candidate> anchors,
        Floor f,
        int seed
    ) {
        var available = new LinkedHashMap<String, Candidate>();
        for (var p : candidates) {
            available.put(posKey(p), p);
        }
        var used = new HashSet<String>();
        var result = new ArrayList<Candidate>();
        var starts = new ArrayList<>(anchors);
        starts.sort(Comparator.comparingDouble(pt -> noise(pt.x, pt.y, pt.z, seed + 6320)));
        double lengthRoll = noise(f.minX, f.floor, f.minZ, seed + 6310);
        // A roll below .38 gives 2, below .72 gives 3, otherwise 4.
        int floorLength = lengthRoll < .38 ? 2 : lengthRoll < .72 ? 3 : 4;
        boolean shortenOnePerSide = floorLength > 2
            && noise(f.minZ, f.floor, f.maxX, seed + 6314) < .55;
        var shortenedSides = new HashSet<Integer>();
        for (var p : starts) {
            if (!used.contains(posKey(p))) {
                addCopy(result, used, p, p.side);
            }
            // Only the first start on each side is shortened, and only when the floor length
            // exceeds 2.
            boolean shorten = shortenOnePerSide && !shortenedSides.contains(p.side);
            if (shorten) {
                shortenedSides.add(p.side);
            }
            int n = floorLength - (shorten ? 1 : 0);
            // Noise picks which of the four directions is tried first.
            int start = (int) Math.floor(noise(p.x, f.floor, p.z, seed + 6311) * 4);
            int[][] dirs = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
            var best = new ArrayList<Candidate>();
            for (int d = 0; d < 4; d++) {
                int[] dir = dirs[(start + d) % 4];
                var line = new ArrayList<Candidate>();
                // Extends up to n - 1 cells beyond the start, ending at a missing or used
                // position.
                for (int step = 1; step < n; step++) {
                    var q = available.get(
                        key(p.x + dir[0] * step, p.y, p.z + dir[1] * step)
                    );
                    if (q == null || used.contains(posKey(q))) {
                        break;
                    }
                    line.add(q);
                }
                if (line.size() > best.size()) {
                    best = line;
                }
                if (best.size() == n) {
                    break;
                }
            }
            for (var q : best) {
                addCopy(result, used, q, p.side);
            }
        }
        return result;
    }

    /**
     * Sets block types for the plan points from start to the end of the list, one building's
     * worth. At 0% or 100% every point gets the same type. Otherwise whole groups become sea
     * lanterns so that their total size comes as close as possible to the percentage. A group is a
     * y level for office, a hotel block, or else a single point.
     */
    private static void assignMaterials(
        List<PlanPoint> plan,
        int start,
        Settings cfg,
        int seed
    ) {
        int end = plan.size();
        int total = end - start;
        int sea = Math.max(0, Math.min(100, cfg.seaPercent()));
        if (total <= 0) {
            return;
        }
        if (sea <= 0 || sea >= 100) {
            for (int i = start; i < end; i++) {
                plan.get(i).type = sea >= 100 ? "minecraft:sea_lantern" : "minecraft:glowstone";
            }
            return;
        }
        // Example: 10 points at 35% give a target of round(3.5) = 4.
        int target = Math.round(total * sea / 100F);
        var byGroup = new LinkedHashMap<String, List<Integer>>();
        for (int i = start; i < end; i++) {
            var p = plan.get(i);
            String group = cfg.preset() == Preset.OFFICE ? "floor:" + p.y
                : p.group != null ? p.group : "single:" + i;
            byGroup.computeIfAbsent(group, ignored -> new ArrayList<>()).add(i);
        }
        var groups = new ArrayList<>(byGroup.values());
        groups.sort(Comparator.comparingDouble(g -> {
            var pt = plan.get(g.getFirst());
            return noise(pt.x, pt.y, pt.z, seed + 7201);
        }));
        // subset sum over group sizes: pick whole groups whose size comes closest to the target
        var pickedBy = new short[total + 1];
        Arrays.fill(pickedBy, (short) -1);
        pickedBy[0] = -2;
        var previous = new int[total + 1];
        for (short group = 0; group < groups.size(); group++) {
            int weight = groups.get(group).size();
            // Summing downward means pickedBy[sum] reflects only earlier groups, so no group is
            // counted twice along a chain.
            for (int sum = total - weight; sum >= 0; sum--) {
                if (pickedBy[sum] != -1 && pickedBy[sum + weight] == -1) {
                    pickedBy[sum + weight] = group;
                    previous[sum + weight] = sum;
                }
            }
        }
        // Picks the reachable sum closest to the target, the smaller one on a tie. Example: group
        // sizes 4, 3, 3 reach 3, 4, 6, 7 and 10; with target 4, sum 4 (the first group alone) is
        // taken.
        int best = 0;
        for (int sum = 1; sum <= total; sum++) {
            if (pickedBy[sum] != -1 && Math.abs(sum - target) < Math.abs(best - target)) {
                best = sum;
            }
        }
        var selectedGroups = new HashSet<Integer>();
        // Walks back through previous to sum 0, collecting one group per step.
        for (; best > 0; best = previous[best]) {
            int group = pickedBy[best];
            selectedGroups.add(group);
        }
        for (int group = 0; group < groups.size(); group++) {
            for (int index : groups.get(group)) {
                plan.get(index).type = selectedGroups.contains(group)
                    ? "minecraft:sea_lantern"
                    : "minecraft:glowstone";
            }
        }
    }

    /**
     * Groups rooms into floors per building, orders the floors, and lights the first share given
     * by floorRate. Each lit floor's points are picked by zones and spacing, then may be replaced
     * by office strips or hotel clusters. Throws once the plan passes MAX_LIGHTS points.
     */
    static Output plan(
        Grid grid,
        Bounds box,
        Settings cfg,
        List<Room> rooms
    ) {
        // Room cells are flat indexes, x = i % w and z = i / w.
        int w = grid.size.x();
        // Building id to world floor height to Floor, in first-seen order.
        var buildings = new LinkedHashMap<Integer, Map<Integer, Floor>>();
        int windowSkipped = 0;
        for (Room r : rooms) {
            var floors = buildings.computeIfAbsent(r.building, ignored -> new LinkedHashMap<>());
            // Room coordinates are grid-local; adding grid.min puts floor heights and bounds in
            // world space.
            int floorY = r.floor + grid.min.y();
            var f = floors.computeIfAbsent(floorY, Floor::new);
            f.rooms.add(r);
            f.minX = Math.min(f.minX, r.minX + grid.min.x());
            f.maxX = Math.max(f.maxX, r.maxX + grid.min.x());
            f.minZ = Math.min(f.minZ, r.minZ + grid.min.z());
            f.maxZ = Math.max(f.maxZ, r.maxZ + grid.min.z());
        }
        var plan = new ArrayList<PlanPoint>();
        int totalFloors = 0;
        int litFloors = 0;
        int buildingIndex = 0;
        for (var floorMap : buildings.values()) {
            int buildingStart = plan.size();
            // A floor is eligible if it lies at or above the box bottom and at least one of its
            // rooms has its next layer within the box top.
            var eligible = floorMap.values().stream().filter(fl ->
                fl.floor >= box.min().y()
                    && fl.rooms.stream().anyMatch(rm -> rm.y + 1 + grid.min.y() <= box.max().y())
            ).toList();
            // Office uses the staged order and other presets the banded noise ranking; either way,
            // the first count floors that yield points are lit.
            var floors = cfg.preset() == Preset.OFFICE ? officeFloorOrder(eligible, cfg.seed())
                : balanceFloorBands(rankFloors(eligible, cfg.seed()), cfg.seed());
            totalFloors += floors.size();
            // Example: 12 floors at 30% give round(3.6) = 4; any positive rate lights at least one
            // floor.
            int count = cfg.floorRate() <= 0 ? 0 : Math.min(
                floors.size(),
                Math.max(1, Math.round(floors.size() * cfg.floorRate() / 100F))
            );
            int buildingLit = 0;
            // A floor that ends with no points does not count, so later floors in the order are
            // tried in its place.
            for (var f : floors) {
                if (buildingLit >= count) {
                    break;
                }
                int floorStart = plan.size();
                int seed = cfg.seed() + f.floor * 31;
                int width = f.maxX - f.minX + 1;
                int depth = f.maxZ - f.minZ + 1;
                // Office tiles are at least 4 and at most the cluster size or half the floor's
                // larger side, whichever is smaller.
                int tile = cfg.preset() == Preset.OFFICE
                    ? Math.max(4, Math.min(cfg.cluster(), Math.max(width, depth) / 2))
                    : cfg.cluster();
                // Each axis gets at least two tiles. Example: width 30 and tile 8 give ceil(3.75)
                // = 4 tiles of 7.5.
                double tileX = (double) width / Math.max(2, (int) Math.ceil((double) width / tile));
                double tileZ = (double) depth / Math.max(2, (int) Math.ceil((double) depth / tile));
                var zones = new LinkedHashMap<String, Zone>();
                var candidates = new ArrayList<Candidate>();
                for (var r : f.rooms) {
                    var edge = new HashSet<>(r.edge);
                    for (int k = 0; k < r.cells.size(); k++) {
                        int i = r.cells.get(k);
                        int x = i % w;
                        int z = i / w;
                        var wp = grid.world(x, r.y, z);
                        // Skips cells outside the box, cells whose next layer passes the box top,
                        // and cells whose own floor level is below the box bottom.
                        if (!box.contains(wp) || wp.y() + 1 > box.max().y()
                            || r.floors.get(k) + grid.min.y() < box.min().y()) {
                            continue;
                        }
                        if (!clearOfGlass(grid, x, r.y, z, cfg.windowGap())) {
                            windowSkipped++;
                            continue;
                        }
                        boolean anchored = edge.contains(i);
                        // rim is the distance to the nearest side of the room's bounds; cells off
                        // the room edge are kept only 2 to 8 blocks in.
                        int rim = Math.min(
                            Math.min(x - r.minX, r.maxX - x),
                            Math.min(z - r.minZ, r.maxZ - z)
                        );
                        if (!anchored && (rim < 2 || rim > 8)) {
                            continue;
                        }
                        int a = (int) Math.floor((wp.x() - f.minX) / tileX);
                        int b = (int) Math.floor((wp.z() - f.minZ) / tileZ);
                        var p = new Candidate(wp.x(), wp.y(), wp.z());
                        p.a = a;
                        p.b = b;
                        p.anchored = anchored;
                        p.side = facadeOf(p, f);
                        p.segment = facadeSegment(p, f, p.side);
                        // Office zones are facade segments; other presets use the tile (a, b).
                        p.key = cfg.preset() == Preset.OFFICE ? p.side + "," + p.segment : a + "," + b;
                        p.rank = noise(p.x, p.y, p.z, seed + 291);
                        zones.putIfAbsent(p.key, new Zone(p.key, a, b, p.side, p.segment));
                        candidates.add(p);
                    }
                }
                var zoneList = new ArrayList<>(zones.values());
                for (var zone : zoneList) {
                    zone.score = noise(zone.a, f.floor, zone.b, seed);
                }
                zoneList.sort(Comparator.comparingDouble(zn -> zn.score));
                // Below 100% at least one zone stays dark and at least one is lit. Example: 10
                // zones at 99% give min(9, 10) = 9. A single zone gives 0, which the bright set
                // below overrides to 1.
                int litCount = cfg.lit() >= 100 ? zoneList.size()
                    : Math.min(
                        Math.max(0, zoneList.size() - 1),
                        Math.max(1, Math.round(zoneList.size() * cfg.lit() / 100F))
                    );
                // For office, litCount is ignored and officeBrightZones decides.
                var bright = cfg.preset() == Preset.OFFICE ? officeBrightZones(zoneList, seed)
                    : new HashSet<>(zoneList.subList(0, zoneList.size() == 1 ? 1 : litCount).stream()
                        .map(zn -> zn.key).toList());
                var pool = new LinkedHashMap<String, Candidate>();
                var allPool = new LinkedHashMap<String, Candidate>();
                int spacing = cfg.spacing();
                for (var p : candidates) {
                    // Anchored candidates pass with probability wall%. The -2 outweighs any rank
                    // in [0, 1), so a preferred candidate beats every non-preferred one in its
                    // spacing cell.
                    boolean prefer = p.anchored && noise(p.x, p.y, p.z, seed + 5)
                        < cfg.wall() / 100.0;
                    p.score = p.rank - (prefer ? 2 : 0);
                    // Keeps the lowest-score candidate per spacing cell: allPool over all zones,
                    // which sizes the budget, and pool over bright zones only.
                    String key = key(p.y, Math.floorDiv(p.x, spacing), Math.floorDiv(p.z, spacing));
                    if (!allPool.containsKey(key) || allPool.get(key).score > p.score) {
                        allPool.put(key, p.copy());
                    }
                    if (bright.contains(p.key) && (!pool.containsKey(key) || pool.get(key).score > p.score)) {
                        pool.put(key, p.copy());
                    }
                }
                var selected = new HashMap<String, List<Candidate>>();
                var selectedPoints = new ArrayList<Candidate>();
                var clusterCounts = new HashMap<String, Integer>();
                boolean hotel = cfg.preset() == Preset.HOTEL;
                // Example: a hotel with spacing 5 gets separation 8 and reach 2, so a 5x5 block of
                // spacing cells is scanned around each point.
                int separation = hotel ? Math.max(8, spacing) : spacing;
                int reach = (int) Math.ceil((double) separation / spacing);
                var ordered = hotel ? new ArrayList<>(pool.values()) : balancedOfficePool(pool, seed);
                if (hotel) {
                    ordered.sort(Comparator.comparingDouble(pt -> pt.score));
                }
                // Example: allPool 50 at lit 60% gives round(13.2) = 13, capped by the pool size;
                // with four active sides, sideQuota is ceil(13 / 4) = 4.
                int anchorBudget = hotel ? Integer.MAX_VALUE
                    : Math.max(1, Math.min(
                        pool.size(),
                        Math.round(allPool.size() * cfg.lit() / 100F * .44F)
                    ));
                var activeSides = new HashSet<Integer>();
                if (!hotel) {
                    for (var p : ordered) {
                        activeSides.add(p.side);
                    }
                }
                int sideQuota = hotel ? Integer.MAX_VALUE
                    : Math.max(1, (int) Math.ceil((double) anchorBudget / Math.max(1, activeSides.size())));
                var sideCounts = new HashMap<Integer, Integer>();
                for (var p : ordered) {
                    if (!hotel && sideCounts.getOrDefault(p.side, 0) >= sideQuota) {
                        continue;
                    }
                    int bx = Math.floorDiv(p.x, spacing);
                    int bz = Math.floorDiv(p.z, spacing);
                    // 12-block cluster cells. On hotel floors, cells whose noise is below .03 are
                    // rare: they take at most three points, which may sit only spacing apart
                    // instead of separation.
                    int cx = Math.floorDiv(p.x, 12);
                    int cz = Math.floorDiv(p.z, 12);
                    boolean near = false;
                    var clusterKey = key(p.y, cx, cz);
                    boolean rare = hotel && noise(cx, f.floor, cz, seed + 3881) < .03;
                    if (rare && clusterCounts.getOrDefault(clusterKey, 0) >= 3) {
                        continue;
                    }
                    for (int dz = -reach; dz <= reach; dz++) {
                        for (int dx = -reach; dx <= reach; dx++) {
                            for (var q : selected.getOrDefault(key(p.y, bx + dx, bz + dz), List.of())) {
                                // Office points keep their distance only from points on the same
                                // facade side.
                                if (!hotel && q.side != p.side) {
                                    continue;
                                }
                                boolean sameRare = rare
                                    && Math.floorDiv(q.x, 12) == cx
                                    && Math.floorDiv(q.z, 12) == cz;
                                int distance = sameRare ? spacing : separation;
                                // Strict comparison: a point exactly at the distance is accepted.
                                if (sq(q.x - p.x) + sq(q.z - p.z) < distance * distance) {
                                    near = true;
                                }
                            }
                        }
                    }
                    if (near) {
                        continue;
                    }
                    selected.computeIfAbsent(key(p.y, bx, bz), ignored -> new ArrayList<>()).add(p);
                    selectedPoints.add(p);
                    if (!hotel) {
                        sideCounts.merge(p.side, 1, Integer::sum);
                    }
                    if (rare) {
                        clusterCounts.merge(clusterKey, 1, Integer::sum);
                    }
                    plan.add(new PlanPoint(p.x, p.y, p.z, p.side));
                    // The budget break comes before the light-limit check; the limit is checked
                    // again after the floor.
                    if (selectedPoints.size() >= anchorBudget) {
                        break;
                    }
                    if (plan.size() > EvlatecEngine.MAX_LIGHTS) {
                        throw new UserException("error.too_many_lights");
                    }
                }
                // This floor's points are replaced in place: the range from floorStart is cleared
                // and refilled with strips grown from the selected points.
                if (!hotel && cfg.officeClusters() && plan.size() > floorStart) {
                    var strips = officeStrips(candidates, selectedPoints, f, seed);
                    plan.subList(floorStart, plan.size()).clear();
                    for (var p : strips) {
                        plan.add(new PlanPoint(p.x, p.y, p.z, p.side));
                    }
                }
                if (hotel && plan.size() > floorStart) {
                    // Example: 6 selected points, a medium amount and zero jitter give round(6 *
                    // 2.35) = 14 target blocks; jitter shifts the factor by up to 0.15 either way.
                    double boost = cfg.floorAmount() == FloorAmount.LOW ? 2.25
                        : cfg.floorAmount() == FloorAmount.HIGH ? 2.45 : 2.35;
                    double jitter = (noise(f.floor, selectedPoints.size(), buildingIndex, seed + 6191) - .5) * .30;
                    int target = Math.max(3, Math.round(selectedPoints.size() * (float) (boost + jitter)));
                    var clustered = hotelClusters(candidates, selectedPoints, f, seed, target);
                    plan.subList(floorStart, plan.size()).clear();
                    for (var p : clustered) {
                        var point = new PlanPoint(p.x, p.y, p.z, p.side);
                        point.group = p.group;
                        plan.add(point);
                    }
                }
                if (plan.size() > EvlatecEngine.MAX_LIGHTS) {
                    throw new UserException("error.too_many_lights");
                }
                // A floor counts as lit only if points remain after the replacement.
                if (plan.size() > floorStart) {
                    litFloors++;
                    buildingLit++;
                }
            }
            // Each building's own points get their materials with a building-specific seed.
            assignMaterials(plan, buildingStart, cfg, cfg.seed() + buildingIndex++ * 7919);
        }
        return new Output(plan, totalFloors, litFloors, windowSkipped);
    }

    /**
     * Copies the candidate, tags it with the given side and marks its position used.
     */
    private static void addCopy(
        List<Candidate> result,
        Set<String> used,
        Candidate p,
        int side
    ) {
        var c = p.copy();
        c.side = side;
        used.add(posKey(c));
        result.add(c);
    }

    private static String posKey(Candidate p) {
        return key(p.x, p.y, p.z);
    }

    /**
     * Comma-joined key, used both for positions and for (y, cell x, cell z) lookups.
     */
    private static String key(int a, int b, int c) {
        return a + "," + b + "," + c;
    }

    private static double sq(double n) {
        return n * n;
    }

    /**
     * One floor of one building: its world height, its rooms and the world-space union of their
     * bounds. The bounds start at extreme values so that the first room sets them.
     */
    static final class Floor {
        final int floor;
        final List<Room> rooms = new ArrayList<>();
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxZ = Integer.MIN_VALUE;

        Floor(int floor) {
            this.floor = floor;
        }

        Floor(int floor, int minX, int minZ) {
            this.floor = floor;
            this.minX = minX;
            this.minZ = minZ;
        }
    }

    /**
     * A possible light cell in world coordinates. It carries its tile (a, b), facade side and
     * segment, zone key, hotel group, noise rank and selection score, which is the rank minus 2
     * when preferred.
     */
    static final class Candidate {
        final int x;
        final int y;
        final int z;
        int a;
        int b;
        int side;
        int segment;
        boolean anchored;
        String key;
        String group;
        double rank;
        double score;

        Candidate(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        /**
         * Field-by-field copy, so pools and results can change side or group without touching the
         * original candidate.
         */
        Candidate copy() {
            var c = new Candidate(x, y, z);
            c.a = a;
            c.b = b;
            c.side = side;
            c.segment = segment;
            c.anchored = anchored;
            c.key = key;
            c.group = group;
            c.rank = rank;
            c.score = score;
            return c;
        }
    }

    /**
     * A lighting zone, either a tile or an office facade segment; its noise score decides which
     * zones are lit.
     */
    static final class Zone {
        final String key;
        final int a;
        final int b;
        final int side;
        final int segment;
        double score;

        Zone(String key, int a, int b, int side, int segment) {
            this.key = key;
            this.a = a;
            this.b = b;
            this.side = side;
            this.segment = segment;
        }
    }

    /**
     * floors counts eligible floors over all buildings; windowSkipped counts cells dropped for
     * nearby glass or unknown cells.
     */
    record Output(List<PlanPoint> plan, int floors, int litFloors, int windowSkipped) {
    }
}
