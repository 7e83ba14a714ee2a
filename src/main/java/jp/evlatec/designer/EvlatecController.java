/*
 * Lets permitted players who hold the designer tool mark two corner points and then fill the box
 * between them with light blocks. The lights are placed in stages spread over server ticks, and
 * each build can be undone afterwards. Requests arrive through handle, which checks the request
 * and dispatches on its action number. tick drives the single active job, which is shared by all
 * players. A build job scans the box into a grid, hands the grid to one background analyzer
 * thread, and then places the resulting plan in small batches while it records each batch in the
 * journal. Errors from requests and from jobs become translated overlay messages, followed by a
 * state refresh sent to the client.
 */
package jp.evlatec.designer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.evlatec.designer.engine.EvlatecEngine;
import jp.evlatec.designer.engine.EvlatecEngine.Bounds;
import jp.evlatec.designer.engine.EvlatecEngine.FloorAmount;
import jp.evlatec.designer.engine.EvlatecEngine.Grid;
import jp.evlatec.designer.engine.EvlatecEngine.PlanPoint;
import jp.evlatec.designer.engine.EvlatecEngine.Point;
import jp.evlatec.designer.engine.EvlatecEngine.Preset;
import jp.evlatec.designer.engine.EvlatecEngine.Result;
import jp.evlatec.designer.engine.EvlatecEngine.Settings;
import jp.evlatec.designer.engine.EvlatecEngine.Size;
import jp.evlatec.designer.engine.EvlatecEngine.UserException;
import jp.evlatec.designer.network.EvlatecPackets.Action;
import jp.evlatec.designer.network.EvlatecPackets.State;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class EvlatecController {
	public static final EvlatecController INSTANCE = new EvlatecController();
	/**
	 * SCAN_PER_TICK caps how many grid cells are read in one tick. PLACE_PER_TICK caps the
	 * placement attempts per build tick, and also the rows reverted per undo tick.
	 */
	private static final int SCAN_PER_TICK = 16_384;
	private static final int PLACE_PER_TICK = 64;

	/**
	 * Sessions are keyed by player UUID and created on demand by session(). They are removed on
	 * disconnect and cleared on shutdown.
	 */
	private final Map<UUID, Session> sessions = new HashMap<>();
	private final JournalStore journal = new JournalStore();
	private ExecutorService analyzer;
	/**
	 * This is the one job for the whole server, and it is null when idle. A finishing job clears
	 * it, and so does fail.
	 */
	private Job job;
	/**
	 * tick calls load when this flag is still false, so the journal and the analyzer exist before
	 * any job is ticked.
	 */
	private boolean loaded;

	private EvlatecController() {}

	public void load(MinecraftServer server) {
		this.journal.load(server);
		this.analyzer = newAnalyzer();
		this.loaded = true;
	}

	public void shutdown() {
		if (this.job != null) this.job.cancel = true;
		// shutdownNow interrupts any analysis in progress. The next load creates a fresh executor.
		if (this.analyzer != null) this.analyzer.shutdownNow();
		this.analyzer = null;
		this.job = null;
		this.sessions.clear();
		this.loaded = false;
	}

	private static ExecutorService newAnalyzer() {
		return Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "evlatec-analyzer");
			// A daemon thread does not keep the JVM alive after the server stops.
			t.setDaemon(true);
			return t;
		});
	}

	public void open(ServerPlayer player) {
		if (!allowed(player)) {
			player.sendOverlayMessage(tr("error.operator_required"));
			return;
		}
		this.sendState(player, true);
	}

	public void disconnect(UUID player) {
		this.sessions.remove(player);
	}

	/**
	 * The checks run in order: permission, then the held tool, then value ranges, and only then
	 * the dispatch. A UserException resends the state so the client's menu shows what the server
	 * actually holds. Any other exception is logged and answered only with a generic message.
	 */
	public void handle(ServerPlayer player, Action packet) {
		try {
			requireAllowed(player);
			if (!holdingTool(player)) throw new UserException("error.tool_required");
			// floorAmount is used as an index into FloorAmount.values(), so it must be between 0
			// and 2. seaPercent must be between 0 and 100.
			if (packet.action() < 0 || packet.action() > 6 || packet.preset() > 1 || packet.floorAmount() < 0 || packet.floorAmount() > 2 || packet.seaPercent() < 0 || packet.seaPercent() > 100) {
				throw new UserException("error.invalid_request");
			}
			Session s = this.session(player);
			switch (packet.action()) {
				case 0 -> this.savePoint(player, s, true);
				case 1 -> this.savePoint(player, s, false);
				case 2 -> {
					// A preset of 1 selects HOTEL and any other value selects OFFICE. The current
					// seed is kept, and the new settings are stored as this player's preference.
					s.settings = Settings.of(packet.preset() == 1 ? Preset.HOTEL : Preset.OFFICE, packet.seaPercent(), s.settings.seed(), FloorAmount.values()[packet.floorAmount()]);
					this.journal.savePreference(player.getUUID(), s.settings);
					this.sendState(player);
				}
				case 3 -> this.start(player, s);
				case 4 -> this.startUndo(player);
				case 5 -> {
					s.a = null;
					s.b = null;
					notice(player, "notice.selection_cleared");
					this.sendState(player);
				}
				case 6 -> {
					// Only the job's owner can stop it, and requests from anyone else are ignored.
					// The flag takes effect on the job's next tick, when check throws
					// error.stopped.
					if (this.job != null && this.job.owner.equals(player.getUUID())) {
						this.job.cancel = true;
						notice(player, "status.stopping");
					}
				}
				default -> throw new UserException("error.invalid_request");
			}
		} catch (UserException e) {
			notice(player, e.key());
			this.sendState(player);
		} catch (Exception e) {
			EvlatecMod.LOGGER.error("Evlatec request failed for {}", player.getGameProfile().name(), e);
			notice(player, "error.internal");
		}
	}

	public void tick(MinecraftServer server) {
		if (!this.loaded) this.load(server);
		if (this.job == null) return;
		// Both exception kinds route to fail, which clears the job. Only unexpected exceptions are
		// logged with their stack trace.
		try {
			this.job.tick(server);
		} catch (UserException e) {
			this.fail(server, e.key(), null);
		} catch (Exception e) {
			this.fail(server, "error.internal", e);
		}
	}

	/**
	 * The build needs an idle server, both points, the same dimension the points were saved in,
	 * and a box inside the level's height range. The job starts in the loading state, and scanning
	 * begins on the next tick.
	 */
	private void start(ServerPlayer player, Session session) {
		if (this.job != null) throw new UserException("error.job_running");
		if (session.a == null || session.b == null) throw new UserException("error.points_required");
		String dimension = dimension(player.level());
		if (!dimension.equals(session.dimension)) throw new UserException("error.wrong_dimension");
		Bounds bounds = Bounds.of(session.a, session.b);
		ServerLevel level = player.level();
		if (bounds.min().y() < level.getMinY() || bounds.max().y() > level.getMaxY()) throw new UserException("error.height");
		this.job = new BuildJob(player, level, bounds, session.settings);
		notice(player, "status.loading");
		this.sendState(player);
	}

	private void startUndo(ServerPlayer player) {
		if (this.job != null) throw new UserException("error.job_running");
		var tx = this.journal.last(player.getUUID());
		if (tx == null) throw new UserException("error.undo_missing");
		ServerLevel level = findLevel(player.level().getServer(), tx.dimension);
		if (level == null) throw new UserException("error.undo_corrupt");
		// The transaction is marked undoing in the journal before any block is removed.
		this.journal.finish(tx, "undoing");
		this.job = new UndoJob(player, level, tx);
		notice(player, "status.undoing");
		this.sendState(player);
	}

	private void fail(MinecraftServer server, String key, Exception cause) {
		Job failed = this.job;
		if (cause != null) {
			EvlatecMod.LOGGER.error("Evlatec job failed (stage={}, owner={})", failed == null ? "unknown" : failed.status, failed == null ? "unknown" : failed.owner, cause);
		}
		// A build that never journaled a row has its transaction discarded. Otherwise the
		// transaction is kept with the status interrupted. Journal errors are only logged, so the
		// job is still cleared and the owner is still told.
		if (failed instanceof BuildJob build && build.tx != null) {
			try {
				if (build.tx.rows.isEmpty()) this.journal.discard(build.tx); else this.journal.finish(build.tx, "interrupted");
			} catch (Exception journalError) {
				EvlatecMod.LOGGER.error("Could not finalize interrupted undo journal", journalError);
			}
		}
		this.job = null;
		if (failed != null) {
			ServerPlayer player = server.getPlayerList().getPlayer(failed.owner);
			if (player != null) {
				notice(player, key);
				this.sendState(player);
			}
		}
	}

	private Session session(ServerPlayer player) {
		// A new session starts from the player's stored preference and the dimension the player is
		// in now.
		return this.sessions.computeIfAbsent(player.getUUID(), id -> new Session(this.journal.preference(id).settings(), dimension(player.level())));
	}

	private void savePoint(ServerPlayer player, Session s, boolean first) {
		String dim = dimension(player.level());
		// Moving to another dimension clears both points, so a selection never spans two
		// dimensions.
		if (!dim.equals(s.dimension)) {
			s.a = null;
			s.b = null;
		}
		s.dimension = dim;
		BlockPos p = player.blockPosition();
		Point q = new Point(p.getX(), p.getY(), p.getZ());
		if (first) s.a = q; else s.b = q;
		notice(player, "notice.point_saved", first ? "A" : "B");
		this.sendState(player);
	}

	private void sendState(ServerPlayer player) { this.sendState(player, false); }
	private void sendState(ServerPlayer player, boolean openMenu) {
		// Clients that cannot receive State get nothing. A missing point is sent as a false flag
		// with zero coordinates, and canStop is true only for the job's owner.
		if (!ServerPlayNetworking.canSend(player, State.TYPE)) return;
		Session s = this.session(player);
		boolean running = this.job != null;
		boolean canStop = running && this.job.owner.equals(player.getUUID());
		ServerPlayNetworking.send(player, new State(s.settings.preset().ordinal(), s.settings.floorAmount().ordinal(), s.settings.seaPercent(), s.a != null,
			s.a == null ? 0 : s.a.x(), s.a == null ? 0 : s.a.y(), s.a == null ? 0 : s.a.z(), s.b != null, s.b == null ? 0 : s.b.x(), s.b == null ? 0 : s.b.y(), s.b == null ? 0 : s.b.z(), s.dimension, running, canStop, openMenu, running ? this.job.status : ""));
	}

	private static boolean holdingTool(ServerPlayer p) {
		return p.getMainHandItem().is(EvlatecMod.DESIGNER) || p.getOffhandItem().is(EvlatecMod.DESIGNER);
	}

	private static boolean allowed(ServerPlayer p) { return p.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER); }
	private static void requireAllowed(ServerPlayer p) { if (!allowed(p)) throw new UserException("error.operator_required"); }
	private static void notice(ServerPlayer p, String key, Object... args) { p.sendOverlayMessage(tr(key, args)); }
	/**
	 * Every translation key gets the prefix "evlatec.".
	 */
	private static Component tr(String key, Object... args) { return Component.translatable("evlatec." + key, args); }
	private static String dimension(ServerLevel level) { return level.dimension().identifier().toString(); }
	private static ServerLevel findLevel(MinecraftServer server, String id) {
		// This searches the loaded levels by their dimension id string and returns null if none
		// matches.
		for (ServerLevel level : server.getAllLevels()) if (dimension(level).equals(id)) return level;
		return null;
	}
	private static String blockId(BlockState state) { return BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(); }

	/**
	 * check runs at the start of every tick. A stop request, an owner who has gone offline, or an
	 * owner who has lost permission each throws a UserException, which tick passes to fail.
	 */
	private abstract static class Job {
		final UUID owner;
		final ServerLevel level;
		String status;
		boolean cancel;
		Job(ServerPlayer p, ServerLevel l, String s) { this.owner = p.getUUID(); this.level = l; this.status = s; }
		abstract void tick(MinecraftServer server);
		void check(MinecraftServer server) {
			if (this.cancel) throw new UserException("error.stopped");
			ServerPlayer p = server.getPlayerList().getPlayer(this.owner);
			if (p == null) throw new UserException("error.player_left");
			requireAllowed(p);
		}
	}

	/**
	 * The phase follows from the fields. With neither future nor pending set, the job is scanning.
	 * With future set, it is analyzing. With pending set, it is placing.
	 */
	private final class BuildJob extends Job {
		final Bounds box;
		final Settings config;
		final Grid grid;
		int cursor;
		CompletableFuture<Result> future;
		ArrayDeque<PlanPoint> pending;
		JournalStore.Transaction tx;
		int processed;
		int placed;

		BuildJob(ServerPlayer p, ServerLevel level, Bounds box, Settings config) {
			super(p, level, "status.loading");
			this.box = box;
			this.config = config;
			// The grid adds two layers above and below the box, clamped to the level's height. It
			// also adds HALO cells on every x and z side, so a box 10 wide gets a grid 10 + 2*HALO
			// wide.
			int minY = Math.max(level.getMinY(), box.min().y() - 2);
			int maxY = Math.min(level.getMaxY(), box.max().y() + 2);
			this.grid = new Grid(new Point(box.min().x() - EvlatecEngine.HALO, minY, box.min().z() - EvlatecEngine.HALO), new Size(box.size().x() + EvlatecEngine.HALO * 2, maxY - minY + 1, box.size().z() + EvlatecEngine.HALO * 2));
		}

		@Override void tick(MinecraftServer server) {
			this.check(server);
			ServerPlayer player = server.getPlayerList().getPlayer(this.owner);
			if (this.future == null && this.pending == null) {
				this.scan(player);
				return;
			}
			if (this.future != null) {
				if (!this.future.isDone()) return;
				Result result;
				try {
					result = this.future.join();
				} catch (CompletionException e) {
					// The engine's UserException is unwrapped from the CompletionException so that
					// its key reaches the player.
					if (e.getCause() instanceof UserException u) throw u;
					throw e;
				}
				this.future = null;
				if (result.plan().isEmpty()) throw new UserException("notice.no_targets");
				this.pending = new ArrayDeque<>(result.plan());
				// The journal transaction is opened only after a non-empty plan exists, so an
				// empty result leaves no journal entry.
				this.tx = EvlatecController.this.journal.begin(this.owner, dimension(this.level), result.plan().size());
				this.status = "status.placing";
				sendState(player);
			}
			this.place(player);
		}

		/**
		 * The cursor is a linear index with x varying fastest, then z, then y. For example, with
		 * size x 4 and size z 3, cursor 17 gives x 1, q 4, z 1 and y 1.
		 */
		private void scan(ServerPlayer player) {
			int done = 0;
			int total = this.grid.data.length;
			while (this.cursor < total && done < SCAN_PER_TICK) {
				int x = this.cursor % this.grid.size.x();
				int q = this.cursor / this.grid.size.x();
				int z = q % this.grid.size.z();
				int y = q / this.grid.size.z();
				Point world = this.grid.world(x, y, z);
				BlockPos pos = new BlockPos(world.x(), world.y(), world.z());
				if (!this.level.isLoaded(pos)) {
					// An unloaded cell inside the box pauses the scan without advancing the
					// cursor, so the same cell is retried on the next tick.
					if (this.box.contains(world)) {
						this.status = "status.waiting_chunks";
						notice(player, this.status);
						return;
					}
					// unloaded cells outside the selection are recorded as unknown
					this.grid.data[this.cursor++] = EvlatecEngine.UNKNOWN;
					done++;
					continue;
				}
				this.grid.data[this.cursor++] = (byte) EvlatecEngine.classify(blockId(this.level.getBlockState(pos)));
				done++;
			}
			if (this.cursor >= total) {
				this.status = "status.analyzing";
				notice(player, this.status);
				// Once the cursor reaches the end, the server thread no longer writes the grid,
				// and the analyzer thread reads it from then on.
				this.future = CompletableFuture.supplyAsync(() -> EvlatecEngine.analyze(this.grid, this.box, this.config), EvlatecController.this.analyzer);
			} else {
				this.status = "status.loading_percent";
				player.sendOverlayMessage(tr(this.status, Math.round(this.cursor * 100.0f / total)));
			}
		}

		private void place(ServerPlayer player) {
			List<JournalStore.Row> rows = new ArrayList<>();
			List<PlanPoint> accepted = new ArrayList<>();
			int attempts = 0;
			int initial = this.pending.size();
			// Attempts are limited to min(PLACE_PER_TICK, initial), so a point pushed back to the
			// queue is seen at most once per tick.
			while (!this.pending.isEmpty() && attempts < Math.min(PLACE_PER_TICK, initial)) {
				PlanPoint p = this.pending.removeFirst();
				Boolean valid = this.valid(p);
				if (valid == null) {
					this.pending.addLast(p);
					attempts++;
					continue;
				}
				this.processed++;
				attempts++;
				if (valid) {
					accepted.add(p);
					rows.add(new JournalStore.Row(p.x, p.y, p.z, p.seaLantern() ? 0 : 1));
				}
			}
			// Rows are written to the journal before any block is set, so undo has a record even
			// if placement throws partway through. Type 0 means a sea lantern and type 1 means
			// glowstone.
			if (!rows.isEmpty()) {
				EvlatecController.this.journal.append(this.tx, rows);
				for (PlanPoint p : accepted) {
					BlockPos pos = new BlockPos(p.x, p.y, p.z);
					// A spot that is no longer air aborts the whole job through fail, which keeps
					// the journaled rows as interrupted.
					if (!this.level.getBlockState(pos).is(Blocks.AIR)) throw new UserException("error.building_changed");
					Block block = p.seaLantern() ? Blocks.SEA_LANTERN : Blocks.GLOWSTONE;
					if (!this.level.setBlock(pos, block.defaultBlockState(), 2)) throw new UserException("error.building_changed");
					this.placed++;
				}
			}
			// For example, 30 points processed and 90 still pending shows 25%. Math.max avoids
			// dividing by zero.
			int total = this.processed + this.pending.size();
			player.sendOverlayMessage(tr("status.placing", Math.round(this.processed * 100.0f / Math.max(1, total))));
			if (!this.pending.isEmpty()) return;
			// When every point was rejected, the job fails, and fail then closes or discards the
			// transaction.
			if (this.placed == 0) throw new UserException("error.no_lights_placed");
			EvlatecController.this.journal.finish(this.tx, "done");
			EvlatecController.this.job = null;
			notice(player, "notice.done");
			sendState(player);
			EvlatecMod.LOGGER.info("Placed {} evlatec lights for {}", this.placed, player.getGameProfile().name());
		}

		/**
		 * The result has three states. null means a needed chunk is unloaded and the point is
		 * retried later. false means rejected, and true means accepted. The spot must be air with
		 * a supporting block above it.
		 */
		private Boolean valid(PlanPoint p) {
			BlockPos at = new BlockPos(p.x, p.y, p.z);
			BlockPos ceiling = at.above();
			if (!this.level.isLoaded(at) || !this.level.isLoaded(ceiling)) return null;
			if (!this.level.getBlockState(at).is(Blocks.AIR) || !EvlatecEngine.support(EvlatecEngine.classify(blockId(this.level.getBlockState(ceiling))))) return false;
			// The spot is rejected if any cell within gap-1 on x and z, at its own level or one
			// level below, is of class 3. With a gap of 2, that is 3x3x2 = 18 cells.
			int gap = this.config.windowGap();
			for (int dz = 1 - gap; dz < gap; dz++) {
				for (int dx = 1 - gap; dx < gap; dx++) {
					for (int dy : new int[] {0, -1}) {
						BlockPos near = at.offset(dx, dy, dz);
						if (!this.level.isLoaded(near)) return null;
						// block class 3 nearby rejects the spot
						if (EvlatecEngine.classify(blockId(this.level.getBlockState(near))) == 3) return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * Rows are reverted from last to first. Only a block that still matches its recorded type is
	 * removed. Other non-air blocks are counted as conflicts, and air is skipped. An unloaded row
	 * pauses the job without advancing the index.
	 */
	private final class UndoJob extends Job {
		final JournalStore.Transaction tx;
		int index;
		int conflicts;
		UndoJob(ServerPlayer p, ServerLevel l, JournalStore.Transaction tx) { super(p, l, "status.undoing"); this.tx = tx; this.index = tx.rows.size() - 1; }
		@Override void tick(MinecraftServer server) {
			this.check(server);
			ServerPlayer player = server.getPlayerList().getPlayer(this.owner);
			int count = 0;
			while (this.index >= 0 && count++ < PLACE_PER_TICK) {
				JournalStore.Row r = this.tx.rows.get(this.index);
				BlockPos pos = new BlockPos(r.x, r.y, r.z);
				if (!this.level.isLoaded(pos)) {
					this.status = "status.waiting_chunks";
					notice(player, this.status);
					return;
				}
				BlockState state = this.level.getBlockState(pos);
				Block expected = r.type == 0 ? Blocks.SEA_LANTERN : Blocks.GLOWSTONE;
				if (state.is(expected)) this.level.setBlock(pos, Blocks.AIR.defaultBlockState(), 2); else if (!state.isAir()) this.conflicts++;
				this.index--;
			}
			this.status = "status.undoing";
			// The progress counts reverted rows as size - index - 1. For example, 200 rows at
			// index 149 gives 50 done, which is 25%.
			player.sendOverlayMessage(tr("status.undo_percent", Math.round((this.tx.rows.size() - this.index - 1) * 100.0f / Math.max(1, this.tx.rows.size()))));
			if (this.index >= 0) return;
			// The finished transaction is discarded, so a later undo moves on to whatever
			// journal.last returns next.
			EvlatecController.this.journal.discard(this.tx);
			EvlatecController.this.job = null;
			notice(player, this.conflicts > 0 ? "notice.done_conflicts" : "notice.done");
			sendState(player);
		}
	}

	/**
	 * Each session holds one player's two corners, the dimension they were saved in, and the
	 * chosen settings.
	 */
	private static final class Session {
		Point a, b;
		String dimension;
		Settings settings;
		Session(Settings settings, String dimension) { this.settings = settings; this.dimension = dimension; }
	}
}
