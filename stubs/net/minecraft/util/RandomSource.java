// Stand-in for Minecraft, not the game: a source of randomness handed to particle providers.
package net.minecraft.util;

public interface RandomSource {
    /**
     * The created source has no methods, unlike Minecraft's, which hands out random numbers.
     */
    static RandomSource create() {
        return new RandomSource() {
        };
    }
}
