// Stand-in for Minecraft, not the game: keeps every line of text drawn, for the host to read.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private final List<String> lines = new ArrayList<>();

    /**
     * Position, font and colour are dropped here.
     */
    public void centeredText(Font font, Component text, int x, int y, int color) {
        lines.add(text.getString());
    }

    /** Host side. */
    public List<String> lines() {
        return lines;
    }
}
