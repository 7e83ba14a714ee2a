// Stand-in for Minecraft, not the game: a creative inventory tab.
package net.minecraft.world.item;

public final class CreativeModeTab {
}
