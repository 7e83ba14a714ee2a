/*
 * Keeps one JSON file per world at data/evlatec_undo.json, holding an ordered list of
 * light-placement transactions and a map of player preferences keyed by UUID string. load must run
 * first: it reads, migrates, recovers and validates the file, and on any failure keeps an empty
 * in-memory copy flagged read-only, so every later write throws error.undo_corrupt and the file is
 * left alone. A placement calls begin, then append for each batch of rows, then finish with a
 * final state, and discard removes a transaction. Each write rewrites the whole file through a
 * temporary file, and the instance entry points synchronize on the store.
 */
package jp.evlatec.designer;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import jp.evlatec.designer.engine.EvlatecEngine;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-world undo journal of placed lights and per-player designer preferences, persisted as JSON.
 * An unreadable or invalid journal is left untouched and the store becomes read-only.
 */
final class JournalStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("evlatec/journal");
    /**
     * begin evicts until fewer than 100 transactions remain and existing plus incoming rows fit
     * within 240,000. validate accepts up to ten times the transaction count on load.
     */
    private static final int MAX_HISTORY = 100;
    private static final int MAX_RETAINED_LIGHTS = 240_000;
    /**
     * 32L << 20 is 33,554,432 bytes (32 MiB); a larger file is refused before it is parsed.
     */
    private static final long MAX_FILE_BYTES = 32L << 20;
    private static final String LEGACY_OWNER = "legacy-unowned";

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private Path file;
    private Data data = new Data();

    synchronized void load(MinecraftServer server) {
        // Resetting data first means a failed load leaves an empty journal rather than whatever
        // was loaded before.
        data = new Data(); file = server.getWorldPath(LevelResource.ROOT).resolve("data").resolve("evlatec_undo.json");
        try {
            Files.createDirectories(file.getParent());
            if (Files.exists(file)) {
                if (Files.size(file) > MAX_FILE_BYTES) {
                    throw new IOException("Undo journal exceeds the safety limit");
                }
                Data read = gson.fromJson(Files.readString(file, StandardCharsets.UTF_8), Data.class);
                // migrate runs before validate so a version 1 file reaches version 2 and passes
                // the version check; recovery then turns leftover active states into interrupted
                // so they become evictable.
                migrate(read);
                recoverTransientStates(read);
                validate(read);
                data = read;
            }
        } catch (Exception e) {
            LOGGER.error("Unable to read undo journal {}; protecting the existing file", file, e);
            // The flag sits on the fresh empty Data, so reads return nothing or defaults while
            // every write is blocked and the file stays as it was.
            data.readOnly = true;
        }
    }

    static void validate(Data candidate) {
        if (candidate == null || candidate.version != 2 || candidate.transactions == null || candidate.preferences == null) {
            throw new IllegalArgumentException("Invalid undo journal root");
        }
        if (candidate.transactions.size() > MAX_HISTORY * 10 || candidate.preferences.size() > 100_000) {
            throw new IllegalArgumentException("Undo journal collection is too large");
        }
        Set<String> ids = new HashSet<>();
        long rows = 0;
        for (Transaction tx : candidate.transactions) {
            // Ids must be unique: ids.add returns false on a duplicate, which rejects the whole
            // journal.
            if (tx == null || tx.id == null || tx.id.isBlank() || tx.id.length() > 64 || !ids.add(tx.id)
                    || !validOwner(tx.owner)
                    || tx.dimension == null || tx.dimension.isBlank() || tx.dimension.length() > 128
                    || tx.rows == null || (!"placing".equals(tx.state) && !"interrupted".equals(tx.state)
                    && !"done".equals(tx.state) && !"undoing".equals(tx.state))) {
                throw new IllegalArgumentException("Invalid undo transaction");
            }
            if (tx.rows.size() > EvlatecEngine.MAX_LIGHTS) {
                throw new IllegalArgumentException("Undo transaction is too large");
            }
            rows += tx.rows.size();
            if (rows > 500_000L) {
                throw new IllegalArgumentException("Undo journal row budget exceeded");
            }
            Set<String> positions = new HashSet<>();
            for (Row row : tx.rows) {
                // Positions are compared as "x,y,z" strings within one transaction, so two rows at
                // 1,64,1 in the same transaction are rejected, while the same block in different
                // transactions is allowed.
                if (row == null || row.type < 0 || row.type > 1
                        || row.x < -30_000_000 || row.x > 30_000_000
                        || row.y < -2048 || row.y > 2048
                        || row.z < -30_000_000 || row.z > 30_000_000
                        || !positions.add(row.x + "," + row.y + "," + row.z)) {
                    throw new IllegalArgumentException("Invalid undo row");
                }
            }
        }
        for (Map.Entry<String, Preference> entry : candidate.preferences.entrySet()) {
            if (entry.getKey() == null || entry.getKey().length() > 64 || entry.getValue() == null) {
                throw new IllegalArgumentException("Invalid preference");
            }
        }
    }

    synchronized Preference preference(UUID player) {
        // An unknown player gets a fresh default Preference that is not put into the map.
        return data.preferences.getOrDefault(player.toString(), new Preference());
    }

    synchronized void savePreference(UUID player, EvlatecEngine.Settings settings) {
        ensureWritable(); data.preferences.put(player.toString(), new Preference(settings)); save();
    }

    /** Starts a new placing transaction for the owner, evicting old history to make room; rolls back on failure. */
    synchronized Transaction begin(UUID owner, String dimension, int expectedRows) {
        // Zero, negative or oversized requests are rejected before the journal is touched.
        if (expectedRows < 1 || expectedRows > EvlatecEngine.MAX_LIGHTS) {
            throw new EvlatecEngine.UserException("error.undo_full");
        }
        ensureWritable();
        // The snapshot lets the catch restore evicted transactions if pruning finds nothing
        // evictable or the save fails, so memory never keeps a half-applied begin.
        List<Transaction> original = new ArrayList<>(data.transactions);
        try {
            pruneFor(expectedRows);
            Transaction tx = new Transaction();
            tx.id = UUID.randomUUID().toString();
            tx.owner = owner.toString();
            tx.dimension = dimension;
            tx.state = "placing";
            data.transactions.add(tx);
            save();
            return tx;
        } catch (RuntimeException e) {
            data.transactions.clear();
            data.transactions.addAll(original);
            throw e;
        }
    }

    synchronized void append(Transaction tx, List<Row> rows) {
        ensureWritable();
        if (rows.isEmpty()) {
            return;
        }
        // The cap is checked before adding, so a rejected batch leaves tx unchanged.
        if (tx.rows.size() + rows.size() > EvlatecEngine.MAX_LIGHTS) {
            throw new EvlatecEngine.UserException("error.undo_full");
        }
        tx.rows.addAll(rows);
        save();
    }

    synchronized void finish(Transaction tx, String state) {
        ensureWritable(); tx.state = state; save();
    }

    synchronized Transaction last(UUID owner) {
        String ownerId = owner.toString();
        // Scans newest first, so the most recently begun transaction of that owner is returned
        // whatever its state; legacy-owned entries never match a UUID.
        for (int i = data.transactions.size() - 1; i >= 0; i--) {
            Transaction tx = data.transactions.get(i);
            if (ownerId.equals(tx.owner)) {
                return tx;
            }
        }
        return null;
    }

    synchronized void discard(Transaction tx) {
        // Matches by id rather than by object identity.
        ensureWritable(); data.transactions.removeIf(t -> t.id.equals(tx.id)); save();
    }

    private void ensureWritable() {
        if (data.readOnly || file == null) {
            throw new EvlatecEngine.UserException("error.undo_corrupt");
        }
    }

    private void pruneFor(int incomingRows) {
        // Example: 99 transactions holding 239,000 rows with 2,000 incoming fail the row test, so
        // the oldest evictable ones are removed until the remainder plus 2,000 is at most 240,000;
        // reaching 100 transactions also triggers eviction.
        while (data.transactions.size() >= MAX_HISTORY || retainedRows() + incomingRows > MAX_RETAINED_LIGHTS) {
            int index = oldestEvictable();
            if (index < 0) {
                throw new EvlatecEngine.UserException("error.undo_full");
            }
            data.transactions.remove(index);
        }
    }

    private long retainedRows() {
        long count = 0;
        for (Transaction tx : data.transactions) {
            count += tx.rows.size();
        }
        return count;
    }

    /** Index of the oldest transaction that is not placing or undoing, or -1 if there is none. */
    private int oldestEvictable() {
        for (int i = 0; i < data.transactions.size(); i++) {
            Transaction tx = data.transactions.get(i);
            // Active transactions are skipped so pruning never removes one being written or
            // undone; if every entry is active, begin fails with error.undo_full.
            if (!"placing".equals(tx.state) && !"undoing".equals(tx.state)) {
                return i;
            }
        }
        return -1;
    }

    /** Accepts the legacy owner marker or a UUID in canonical string form. */
    private static boolean validOwner(String owner) {
        if (LEGACY_OWNER.equals(owner)) {
            return true;
        }
        // The round trip rejects forms UUID.fromString accepts but never prints, such as uppercase
        // hex or short groups like 1-2-3-4-5.
        try { return owner != null && UUID.fromString(owner).toString().equals(owner); }
        catch (IllegalArgumentException e) { return false; }
    }

    /** Upgrades version 1 journals by assigning ownerless transactions to the legacy owner. */
    static void migrate(Data candidate) {
        if (candidate == null || candidate.transactions == null) {
            return;
        }
        // Version 1 files had no owner field; other versions pass through unchanged for validate
        // to judge.
        if (candidate.version == 1) {
            for (Transaction tx : candidate.transactions) {
                if (tx != null && tx.owner == null) {
                    tx.owner = LEGACY_OWNER;
                }
            }
            candidate.version = 2;
        }
    }

    /** Marks transactions left placing or undoing by an earlier run as interrupted. */
    static void recoverTransientStates(Data candidate) {
        if (candidate == null || candidate.transactions == null) {
            return;
        }
        for (Transaction tx : candidate.transactions) {
            // After a restart no run is still working on these, so they are marked interrupted.
            if (tx != null && ("placing".equals(tx.state) || "undoing".equals(tx.state))) {
                tx.state = "interrupted";
            }
        }
    }

    private void save() {
        // The whole journal goes to evlatec_undo.json.tmp beside the target and is then moved over
        // it, atomically where the filesystem allows and with a plain replacing move otherwise.
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.writeString(temp, gson.toJson(data), StandardCharsets.UTF_8);
            try {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            LOGGER.error("Unable to save undo journal {}", file, e);
            // Write failures reach callers as the error.undo_full user error; except in begin, the
            // in-memory change made before save is kept.
            throw new EvlatecEngine.UserException("error.undo_full");
        }
    }

    static final class Data {
        int version = 2;
        /**
         * Serialized with the other fields, so a file storing true loads as read-only.
         */
        boolean readOnly;
        List<Transaction> transactions = new ArrayList<>();
        Map<String, Preference> preferences = new HashMap<>();
    }

    static final class Transaction {
        String id, owner, dimension, state;
        List<Row> rows = new ArrayList<>();
    }

    static final class Row {
        int x, y, z, type;
        Row() { }
        Row(int x, int y, int z, int type) { this.x = x; this.y = y; this.z = z; this.type = type; }
    }

    static final class Preference {
        /**
         * These defaults are what preference returns for players without a stored entry.
         */
        int preset = 0, amount = 1, sea = 70, seed = 1847;
        Preference() { }
        Preference(EvlatecEngine.Settings s) {
            preset = s.preset().ordinal(); amount = s.floorAmount().ordinal(); sea = s.seaPercent(); seed = s.seed();
        }
        EvlatecEngine.Settings settings() {
            // Stored values are clamped on the way out: sea 150 becomes 100, amount 5 becomes
            // index 2, and any preset other than 1 becomes OFFICE.
            return EvlatecEngine.Settings.of(safePreset(preset), Math.max(0, Math.min(100, sea)), seed, safeAmount(amount));
        }
        private static EvlatecEngine.Preset safePreset(int i) { return i == 1 ? EvlatecEngine.Preset.HOTEL : EvlatecEngine.Preset.OFFICE; }
        private static EvlatecEngine.FloorAmount safeAmount(int i) { return EvlatecEngine.FloorAmount.values()[Math.max(0, Math.min(2, i))]; }
    }

}
