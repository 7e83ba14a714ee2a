// Stand-in for Minecraft, not the game: what a player may do.
package net.minecraft.server.permissions;

public interface PermissionSet {
    boolean hasPermission(Permission permission);
}
