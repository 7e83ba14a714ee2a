// Stand-in for Minecraft, not the game: a player, on the server or on the client.
package net.minecraft.world.entity.player;

public abstract class Player {
}
