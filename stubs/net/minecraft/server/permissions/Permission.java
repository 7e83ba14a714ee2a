// Stand-in for Minecraft, not the game: a permission, held from an op level up.
package net.minecraft.server.permissions;

public record Permission(int level) {
}
