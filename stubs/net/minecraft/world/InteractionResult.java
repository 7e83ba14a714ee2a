// Stand-in for Minecraft, not the game: what using an item did.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    SUCCESS_SERVER,
    PASS
}
