/*
 * Tests JournalStore against journal files written into a temporary world folder: migrating an
 * older format, refusing to overwrite a file it could not read, and the limits on history and on
 * lights per build. Each test writes or omits data/evlatec_undo.json, calls load with a
 * MinecraftServer over the folder, then drives savePreference, begin, append or finish and reads
 * the file back with saved. Refusals surface as EvlatecEngine.UserException, whose key names the
 * notice.
 */
package jp.evlatec.designer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.evlatec.designer.engine.EvlatecEngine;

import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JournalStoreTest {
    /**
     * The same one-byte name always gives the same UUID, so the owner is fixed across runs.
     */
    static final UUID OWNER = UUID.nameUUIDFromBytes(new byte[] {1});

    @TempDir
    Path folder;
    Path file;
    /**
     * JUnit makes a new test instance per method, so each test starts with its own store.
     */
    JournalStore store = new JournalStore();

    @BeforeEach
    void paths() throws IOException {
        file = folder.resolve("data/evlatec_undo.json");
        // The data folder must exist before tests write the journal into it.
        Files.createDirectories(file.getParent());
    }

    void load() {
        store.load(new MinecraftServer(folder));
    }

    JsonObject saved() throws IOException {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    /**
     * Rows run over x 0 to 999, step z every thousand and alternate type 0 and 1; row 1234 lands
     * at x 234, z 1, type 0.
     */
    static List<JournalStore.Row> rows(int count, int y) {
        List<JournalStore.Row> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rows.add(new JournalStore.Row(i % 1000, y, i / 1000, i % 2));
        }
        return rows;
    }

    /** Writes a journal of finished builds, each of the given number of lights, then loads it. */
    void loadBuilds(int builds, int lights) throws IOException {
        // Builds share owner and dimension and take their index as y, so ids run t0, t1 and so on
        // in file order.
        JournalStore.Data data = new JournalStore.Data();
        for (int i = 0; i < builds; i++) {
            JournalStore.Transaction tx = new JournalStore.Transaction();
            tx.id = "t" + i;
            tx.owner = OWNER.toString();
            tx.dimension = "minecraft:overworld";
            tx.state = "done";
            tx.rows = rows(lights, i);
            data.transactions.add(tx);
        }
        Files.writeString(file, new Gson().toJson(data));
        load();
    }

    /**
     * Expects the write to be refused with the corrupt-journal key.
     */
    void assertCorrupt(Runnable write) {
        assertEquals("error.undo_corrupt", assertThrows(EvlatecEngine.UserException.class, write::run).key());
    }

    @Test
    void aVersionOneFileIsMigratedAndCutOffBuildsLoadInterrupted() throws IOException {
        // Build a has no owner and was cut off while placing; build b belongs to OWNER and was cut
        // off while undoing.
        Files.writeString(file, "{\"version\": 1, \"preferences\": {}, \"transactions\": ["
            + "{\"id\": \"a\", \"dimension\": \"minecraft:overworld\", \"state\": \"placing\", \"rows\": [{\"x\": 1, \"y\": 2, \"z\": 3, \"type\": 0}]},"
            + "{\"id\": \"b\", \"owner\": \"" + OWNER + "\", \"dimension\": \"minecraft:overworld\", \"state\": \"undoing\", \"rows\": []}]}");
        load();
        assertEquals("interrupted", store.last(OWNER).state);
        // Saving a preference makes the store write the file, showing the migration: version 2,
        // and the ownerless build given the legacy-unowned owner and marked interrupted.
        store.savePreference(OWNER, EvlatecEngine.Settings.defaults());
        JsonObject journal = saved();
        assertEquals(2, journal.get("version").getAsInt());
        JsonObject legacy = journal.getAsJsonArray("transactions").get(0).getAsJsonObject();
        assertEquals(List.of("legacy-unowned", "interrupted"), List.of(legacy.get("owner").getAsString(), legacy.get("state").getAsString()));
    }

    @Test
    void aDamagedInvalidOrOversizedFileIsLeftUntouchedAndWritesAreRefused() throws IOException {
        // 32 << 20 is 33,554,432, so the file holds one byte past 32 MiB.
        byte[] oversized = new byte[(32 << 20) + 1];
        java.util.Arrays.fill(oversized, (byte) ' ');
        // Three inputs: truncated JSON, an unknown version 3 and the oversized file.
        for (byte[] content : List.of("{\"version\": 2, \"transactions\": [".getBytes(), "{\"version\": 3, \"transactions\": [], \"preferences\": {}}".getBytes(), oversized)) {
            Files.write(file, content);
            load();
            assertCorrupt(() -> store.savePreference(OWNER, EvlatecEngine.Settings.defaults()));
            assertCorrupt(() -> store.begin(OWNER, "minecraft:overworld", 1));
            // The file on disk must be byte for byte what was written.
            assertArrayEquals(content, Files.readAllBytes(file));
        }
    }

    @Test
    void historyIsPrunedAtOneHundredBuilds() throws IOException {
        // With 100 builds stored, beginning one more drops the oldest, t0, keeping 100.
        loadBuilds(100, 1);
        store.begin(OWNER, "minecraft:overworld", 1);
        assertEquals(100, saved().getAsJsonArray("transactions").size());
        assertEquals("t1", saved().getAsJsonArray("transactions").get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    void retainedLightsArePrunedPast240000() throws IOException {
        // Ten builds of 22,000 hold 220,000; finishing 20,000 more reaches exactly 240,000 and
        // keeps t0, while beginning 20,001 would make 260,001, so t0 is dropped, leaving 238,001.
        loadBuilds(10, 22_000);
        store.finish(store.begin(OWNER, "minecraft:overworld", 20_000), "done");
        assertEquals("t0", saved().getAsJsonArray("transactions").get(0).getAsJsonObject().get("id").getAsString());
        store.begin(OWNER, "minecraft:overworld", 20_001);
        assertEquals("t1", saved().getAsJsonArray("transactions").get(0).getAsJsonObject().get("id").getAsString());
    }

    @Test
    void aBuildHoldsAtMost24000Lights() {
        load();
        // Beginning with 24,001 lights is refused; a build begun for 10 still takes 24,000
        // appended rows, and one row more is refused with the rows unchanged.
        assertEquals("error.undo_full", assertThrows(EvlatecEngine.UserException.class, () -> store.begin(OWNER, "minecraft:overworld", 24_001)).key());
        JournalStore.Transaction tx = store.begin(OWNER, "minecraft:overworld", 10);
        store.append(tx, rows(24_000, 0));
        assertEquals("error.undo_full", assertThrows(EvlatecEngine.UserException.class, () -> store.append(tx, rows(1, 1))).key());
        assertEquals(24_000, tx.rows.size());
    }
}
