// Stand-in for Minecraft, not the game: the registries of items, blocks and particle types.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<Block> BLOCK = new Registry<>();
    public static final Registry<ParticleType<?>> PARTICLE_TYPE = new Registry<>();

    private BuiltInRegistries() {
    }
}
