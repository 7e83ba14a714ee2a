/*
 * Menus for the designer item, each built from the State snapshot it is given. The main screen
 * shows either a running job's status with stop and close buttons, or the saved A/B coordinates
 * with buttons that send numbered Action packets. Settings and undo open nested screens. Every
 * Action carries an action code plus preset, floor amount and sea percentage. The settings screen
 * sends one on each change, and its OK button reopens the main screen with a locally edited copy
 * of the snapshot.
 */
package jp.evlatec.designer.client;

import jp.evlatec.designer.network.EvlatecPackets;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class EvlatecScreen extends Screen {
    /**
     * Replaced by update when a new snapshot arrives; init and rendering always read the current
     * one.
     */
    private EvlatecPackets.State state;

    EvlatecScreen(EvlatecPackets.State state) {
        super(tr("ui.title"));
        this.state = state;
    }

    /**
     * Rebuilding clears and re-adds widgets through init, so the button set follows the new
     * running and canStop flags; before the screen is sized, init picks up the new state by
     * itself.
     */
    void update(EvlatecPackets.State next) {
        state = next;
        if (initialized()) {
            rebuildWidgets();
        }
    }

    /**
     * Width and height stay 0 until the screen is first sized, so this tells whether init has run.
     */
    private boolean initialized() {
        return width > 0 && height > 0;
    }

    @Override
    protected void init() {
        // Buttons are 200 wide, so x centres them; in the editing layout rows step 24 apart from
        // y.
        int x = width / 2 - 100;
        int y = height / 2 - 72;
        // While a job runs, only stop (if canStop allows it) and close are offered, and the
        // editing buttons are skipped.
        if (state.running()) {
            if (state.canStop()) {
                addRenderableWidget(Button.builder(tr("ui.stop"), btn -> {
                    send(6);
                    onClose();
                }).bounds(x, y + 28, 200, 20).build());
            }
            addRenderableWidget(Button.builder(tr("ui.close"), btn -> onClose())
                .bounds(x, y + 56, 200, 20).build());
            return;
        }
        addRenderableWidget(button("ui.save_a", x, y, 0));
        addRenderableWidget(button("ui.save_b", x, y + 24, 1));
        addRenderableWidget(Button.builder(tr("ui.settings"), btn ->
            minecraft.gui.setScreen(new SettingsScreen(state))
        ).bounds(x, y + 48, 200, 20).build());
        addRenderableWidget(button("ui.place", x, y + 72, 3));
        // Undo and reset share the last row as two 98-wide buttons with a 4-pixel gap.
        addRenderableWidget(Button.builder(tr("ui.undo"), btn ->
            minecraft.gui.setScreen(new UndoScreen(state))
        ).bounds(x, y + 96, 98, 20).build());
        addRenderableWidget(Button.builder(tr("ui.reset"), btn -> {
            send(5);
            onClose();
        }).bounds(x + 102, y + 96, 98, 20).build());
    }

    /**
     * Shared shape for single-action rows: send the code, then close the menu.
     */
    private Button button(String key, int x, int y, int action) {
        return Button.builder(tr(key), btn -> {
            send(action);
            onClose();
        }).bounds(x, y, 200, 20).build();
    }

    private void send(int action) {
        // The settings come from the snapshot, so actions sent here carry whatever settings the
        // state holds.
        ClientPlayNetworking.send(new EvlatecPackets.Action(action, state.preset(), state.floorAmount(), state.seaPercent()));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
        // The superclass draws background and widgets first, so the text lands on top; colours are
        // ARGB with full alpha.
        super.extractRenderState(g, mouseX, mouseY, delta);
        g.centeredText(font, title, width / 2, height / 2 - 98, 0xffffffff);
        if (state.running()) {
            // status is itself a translation key passed through tr, so it may be short or already
            // prefixed.
            g.centeredText(font, tr(state.status()), width / 2, height / 2 - 54, 0xffffd966);
        } else {
            // Points that are not set show as "-".
            String aText = state.hasA() ? state.ax() + ", " + state.ay() + ", " + state.az() : "-";
            String bText = state.hasB() ? state.bx() + ", " + state.by() + ", " + state.bz() : "-";
            g.centeredText(font, Component.literal("A: " + aText + "   B: " + bText), width / 2, height / 2 - 86, 0xffcfcfcf);
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    static Component tr(String key, Object... args) {
        // Keys are prefixed with "evlatec." unless they already have it, so both short and full
        // keys work.
        return Component.translatable(key.startsWith("evlatec.") ? key : "evlatec." + key, args);
    }

    /**
     * Confirmation step: only its undo button sends code 4, and close returns to a fresh main
     * screen built from the same snapshot.
     */
    private static final class UndoScreen extends Screen {
        final EvlatecPackets.State state;

        UndoScreen(EvlatecPackets.State state) {
            super(tr("ui.undo_title"));
            this.state = state;
        }

        @Override
        protected void init() {
            int x = width / 2 - 100;
            int y = height / 2;
            addRenderableWidget(Button.builder(tr("ui.undo"), btn -> {
                ClientPlayNetworking.send(new EvlatecPackets.Action(4, state.preset(), state.floorAmount(), state.seaPercent()));
                onClose();
            }).bounds(x, y, 98, 20).build());
            addRenderableWidget(Button.builder(tr("ui.close"), btn ->
                minecraft.gui.setScreen(new EvlatecScreen(state))
            ).bounds(x + 102, y, 98, 20).build());
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            super.extractRenderState(g, mouseX, mouseY, delta);
            g.centeredText(font, title, width / 2, height / 2 - 48, 0xffffffff);
            g.centeredText(font, tr("ui.undo_confirm"), width / 2, height / 2 - 24, 0xffdddddd);
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }

    private static final class SettingsScreen extends Screen {
        /**
         * Indexed by amount to form keys such as floor.low; its length sets the cycle period.
         */
        private static final String[] FLOORS = {"low", "medium", "high"};
        EvlatecPackets.State state;
        /**
         * Working copies of the snapshot's settings; RatioSlider writes sea directly.
         */
        int preset;
        int amount;
        int sea;

        SettingsScreen(EvlatecPackets.State state) {
            super(tr("ui.settings_title"));
            this.state = state;
            this.preset = state.preset();
            this.amount = state.floorAmount();
            this.sea = state.seaPercent();
        }

        @Override
        protected void init() {
            int x = width / 2 - 100;
            int y = height / 2 - 58;
            addRenderableWidget(Button.builder(presetLabel(), btn -> {
                // Toggles 0 and 1; the label shows office for 0 and hotel otherwise.
                preset = 1 - preset;
                btn.setMessage(presetLabel());
                // Each change is sent at once as code 2 with all three current values.
                apply();
            }).bounds(x, y, 200, 20).build());
            addRenderableWidget(Button.builder(amountLabel(), btn -> {
                // Cycles 0, 1, 2, 0: from 2, (2+1) % 3 = 0.
                amount = (amount + 1) % FLOORS.length;
                btn.setMessage(amountLabel());
                apply();
            }).bounds(x, y + 34, 200, 20).build());
            // The slider takes the percentage scaled to 0..1, e.g. sea 45 starts at 0.45.
            addRenderableWidget(new RatioSlider(x, y + 72, 200, 20, sea / 100.0));
            // OK sends nothing itself; it reopens the main menu with a copied snapshot carrying
            // the edited settings, so later main-menu actions send those values.
            addRenderableWidget(Button.builder(Component.literal("OK"), btn ->
                minecraft.gui.setScreen(new EvlatecScreen(new EvlatecPackets.State(preset, amount, sea,
                    state.hasA(), state.ax(), state.ay(), state.az(), state.hasB(), state.bx(), state.by(), state.bz(),
                    state.dimension(), state.running(), state.canStop(), false, state.status())))
            ).bounds(x, y + 106, 200, 20).build());
        }

        private Component presetLabel() {
            return tr("ui.mode").copy().append(": ").append(tr(preset == 0 ? "preset.office" : "preset.hotel"));
        }

        private Component amountLabel() {
            return tr("ui.floors").copy().append(": ").append(tr("floor." + FLOORS[amount]));
        }

        private void apply() {
            ClientPlayNetworking.send(new EvlatecPackets.Action(2, preset, amount, sea));
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float delta) {
            super.extractRenderState(g, mouseX, mouseY, delta);
            g.centeredText(font, title, width / 2, height / 2 - 88, 0xffffffff);
            g.centeredText(font, tr("ui.ratio_heading"), width / 2, height / 2 + 2, 0xffdddddd);
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        /**
         * Declared as an inner class so it can write the enclosing screen's sea and call its
         * apply.
         */
        final class RatioSlider extends AbstractSliderButton {
            /**
             * -1 never equals a snapped value, so the first applyValue always sends.
             */
            int last = -1;

            RatioSlider(int x, int y, int sliderWidth, int sliderHeight, double initial) {
                super(x, y, sliderWidth, sliderHeight, Component.empty(), initial);
                updateMessage();
            }

            @Override
            protected void updateMessage() {
                // Snaps to 5% steps: value 0.43 gives round(8.6)=9, so sea is 45. Because the
                // constructor calls this too, sea is re-snapped each time init runs.
                sea = (int) (Math.round(value * 20) * 5);
                // The two format arguments are the remaining share and then sea, e.g. 55 and 45.
                setMessage(tr("ui.ratio", 100 - sea, sea));
            }

            @Override
            protected void applyValue() {
                updateMessage();
                // Only a change of the snapped step sends a packet, so movement within one 5% step
                // sends nothing.
                if (sea != last) {
                    last = sea;
                    apply();
                }
            }
        }
    }
}
