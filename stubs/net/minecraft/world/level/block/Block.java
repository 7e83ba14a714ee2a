// Stand-in for Minecraft, not the game: a block with its one state.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState state = new BlockState(this);

    public BlockState defaultBlockState() {
        return state;
    }
}
