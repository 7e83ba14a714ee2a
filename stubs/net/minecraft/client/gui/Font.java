// Stand-in for Minecraft, not the game: the font text is drawn with.
package net.minecraft.client.gui;

public class Font {
}
