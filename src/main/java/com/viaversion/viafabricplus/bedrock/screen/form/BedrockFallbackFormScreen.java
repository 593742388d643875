/*
 * Shows a form as a plain Minecraft screen: the centred title, word-wrapped content and one
 * full-width button per fallback button, inside a scrolled area between y 30 and height-24. After
 * init, mouse wheel and keyboard focus moves, position() clamps the scroll offset and recomputes
 * the button positions. A button press sends its index and closing sends -1. The responded flag
 * lets at most one answer out. The screen also closes itself once the connection that opened it is
 * no longer current.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;

final class BedrockFallbackFormScreen extends Screen {
    private final ClientPacketListener owner;
    private final int formId;
    private final BedrockFormScene.Fallback form;
    private final Component content;
    private final List<Button> buttons = new ArrayList<>();
    /**
     * Pixels the content is moved up. position() keeps it within 0..maximumScroll().
     */
    private int scroll;
    private int contentHeight;
    private int panelWidth;
    /**
     * Set before sending, so a later press or the close after it sends nothing more.
     */
    private boolean responded;

    BedrockFallbackFormScreen(final ClientPacketListener owner, final int formId, final BedrockFormScene.Fallback form) {
        super(NativeUiText.component(form.title()));
        this.owner = owner;
        this.formId = formId;
        this.form = form;
        this.content = NativeUiText.component(form.content());
    }

    @Override
    protected void init() {
        this.buttons.clear();
        // Panel width is the screen width minus 16 px on each side, capped at 360 and never below
        // 40. A width of 200 gives 168.
        this.panelWidth = Math.max(40, Math.min(360, this.width - 32));
        // Wrapped line count times line height. Buttons are placed below this.
        this.contentHeight = this.font.split(this.content, this.panelWidth).size() * this.font.lineHeight;
        for (int i = 0; i < this.form.buttons().size(); i++) {
            // A copy of i for the lambda, because the loop variable is not effectively final.
            final int index = i;
            this.buttons.add(this.addRenderableWidget(Button.builder(
                    NativeUiText.component(this.form.buttons().get(i)),
                    button -> this.respond(index)
                ).bounds((this.width - this.panelWidth) / 2, 0, this.panelWidth, 20).build()
            ));
        }
        // init runs again after a resize, so this re-clamps scroll against the new height and
        // re-places the buttons.
        position();
    }

    private int maximumScroll() {
        // Scrollable height is the text plus a 10 px gap plus 24 px per button, minus the visible
        // height (height-60, at least 1). For contentHeight 90, 5 buttons and height 200: 90 + 10
        // + 120 - 140 = 80.
        return Math.max(0, this.contentHeight + 10 + this.buttons.size() * 24 - Math.max(1, this.height - 60));
    }

    private void position() {
        this.scroll = Math.clamp(this.scroll, 0, maximumScroll());
        for (int i = 0; i < this.buttons.size(); i++) {
            // Text starts at y 30, so buttons begin 6 px below it and repeat every 24 px, which is
            // a 20 px button plus a 4 px gap.
            this.buttons.get(i).setY(36 + this.contentHeight + i * 24 - this.scroll);
        }
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int x, final int y, final float delta) {
        this.extractTransparentBackground(graphics);
        graphics.text(this.font, this.title, (this.width - this.font.width(this.title)) / 2, 12, 0xFFFFFFFF);
        // Clips text and widgets to the scroll area so scrolled content never draws over the title
        // or the bottom margin.
        graphics.enableScissor(0, 30, this.width, this.height - 24);
        try {
            graphics.textWithWordWrap(this.font, this.content, (this.width - this.panelWidth) / 2, 30 - this.scroll, this.panelWidth, 0xFFFFFFFF, false);
            super.extractRenderState(graphics, x, y, delta);
        } finally {
            // Runs in finally so the scissor is released even if drawing throws.
            graphics.disableScissor();
        }
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double horizontal, final double vertical) {
        // One wheel notch moves 18 px, and wheel up lowers the offset. position() then re-clamps
        // it.
        this.scroll -= (int) (vertical * 18);
        position();
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        final boolean result = super.keyPressed(event);
        if (this.getFocused() instanceof Button button) {
            // After focus moves by keyboard, scroll just far enough to bring the focused button
            // fully inside the visible area, whether it sits above or below it.
            if (button.getY() < 30) {
                this.scroll += button.getY() - 30;
            } else if (button.getBottom() > this.height - 24) {
                this.scroll += button.getBottom() - (this.height - 24);
            }
            position();
        }
        return result;
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // Only accept clicks inside the scissored viewport so clipped buttons stay inactive.
        return event.y() >= 30 && event.y() < this.height - 24 && super.mouseClicked(event, doubleClick);
    }

    private void respond(final int action) {
        if (this.responded) {
            return;
        }
        this.responded = true;
        BedrockNativeForms.respond(this.owner, this.formId, action);
        this.minecraft.setScreenAndShow(null);
    }

    @Override
    public void onClose() {
        // Closing sends exit unless a button already answered.
        this.respond(-1);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void tick() {
        // Closes without answering once this connection is no longer current, since respond would
        // drop the answer anyway.
        if (!BedrockNativeForms.current(this.owner)) {
            this.minecraft.setScreenAndShow(null);
        }
    }
}
