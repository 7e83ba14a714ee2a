// Stand-in for Minecraft, not the game: a dimension's blocks, one state per position; an unset one is air. A position is
// loaded inside the height range, unless the host marked its chunk unloaded.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final int minY;
    private final int maxY;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Set<Long> unloadedChunks = new HashSet<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minY, int maxY) {
        this.server = server;
        this.dimension = dimension;
        this.minY = minY;
        this.maxY = maxY;
    }

    @Override
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public int getMinY() {
        return minY;
    }

    public int getMaxY() {
        return maxY;
    }

    public boolean isLoaded(BlockPos pos) {
        return inHeight(pos) && !unloadedChunks.contains(chunk(pos.getX() >> 4, pos.getZ() >> 4));
    }

    public BlockState getBlockState(BlockPos pos) {
        // Outside the height range this gives air, where the game gives void air.
        return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    /** False outside the height range or when the state is already there. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored: no neighbour updates or client sync, unlike the game.
        if (!inHeight(pos) || getBlockState(pos) == state) {
            return false;
        }
        if (state.isAir()) {
            blocks.remove(pos);
        } else {
            blocks.put(pos, state);
        }
        return true;
    }

    /** Host side: marks the chunk at chunk coordinates (x, z) unloaded, or loaded again. */
    public void setChunkLoaded(int chunkX, int chunkZ, boolean loaded) {
        if (loaded) {
            unloadedChunks.remove(chunk(chunkX, chunkZ));
        } else {
            unloadedChunks.add(chunk(chunkX, chunkZ));
        }
    }

    /** Host side: how many blocks of the kind the level holds. */
    public long count(Block block) {
        return blocks.values().stream().filter(state -> state.is(block)).count();
    }

    private boolean inHeight(BlockPos pos) {
        return pos.getY() >= minY && pos.getY() <= maxY;
    }

    private static long chunk(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | (chunkZ & 0xffffffffL);
    }
}
