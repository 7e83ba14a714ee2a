// Stand-in for Minecraft, not the game: a widget with bounds and a message.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }

    public void setMessage(Component message) {
        this.message = message;
    }

    /** Draws the message at the widget's centre. */
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        // Only the message is drawn here, with no background.
        graphics.centeredText(font, message, x + width / 2, y + (height - 8) / 2, 0xffffffff);
    }
}
