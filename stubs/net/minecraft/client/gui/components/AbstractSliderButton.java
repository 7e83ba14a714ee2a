// Stand-in for Minecraft, not the game: a slider holding a value from 0 to 1.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    /** Host side: a drag to value, clamped to 0..1. */
    public void moveTo(double to) {
        value = Math.max(0, Math.min(1, to));
        // Runs even when the value did not change, unlike the game.
        applyValue();
        updateMessage();
    }
}
