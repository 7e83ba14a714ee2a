// Stand-in for Minecraft, not the game: the blocks that the mod, the example and the tests use, under minecraft: ids.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");
    public static final Block WHITE_CONCRETE = register("white_concrete");
    public static final Block GLASS = register("glass");
    public static final Block SEA_LANTERN = register("sea_lantern");
    public static final Block GLOWSTONE = register("glowstone");

    private Blocks() {
    }

    private static Block register(String name) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name), new Block());
    }
}
