// Stand-in for Minecraft, not the game: holds the open screen; the host presses its buttons, moves its slider and reads
// the text it draws.
package net.minecraft.client.gui;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    /** Gives the screen its client, font and a 427x240 window, then runs its init. */
    public void setScreen(Screen next) {
        screen = next;
        if (next != null) {
            // Always a fixed 427x240 window here; the game passes the scaled size of its actual
            // window.
            next.init(minecraft, 427, 240);
        }
    }

    /** Host side: presses the button whose message reads label. */
    public void press(String label) {
        for (AbstractWidget widget : widgets()) {
            if (widget instanceof Button button && button.getMessage().getString().equals(label)) {
                button.press();
                return;
            }
        }
        throw new IllegalArgumentException("No button \"" + label + "\" on " + render());
    }

    /** Host side: moves the screen's slider to value, as a drag does. */
    public void slide(double value) {
        for (AbstractWidget widget : widgets()) {
            if (widget instanceof AbstractSliderButton slider) {
                slider.moveTo(value);
                return;
            }
        }
        throw new IllegalArgumentException("No slider on " + render());
    }

    /** Host side: the lines the screen draws, widgets first; none without a screen. */
    public List<String> render() {
        if (screen == null) {
            return List.of();
        }
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, 0, 0, 0);
        return graphics.lines();
    }

    private List<AbstractWidget> widgets() {
        return screen == null ? List.of() : screen.children();
    }
}
