/*
 * Stand-in for ViaFabricPlus core's VFPScreen (small working replacement, see README): the frame of its screens: the
 * screen it was opened from (closing goes back there), an optional back button at the top left, a footer row of
 * buttons along the bottom, the title line, and notices (toasts).
 */
package com.viaversion.viafabricplus.screen.base;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class VFPScreen extends Screen {
    private static final Component NAME = Component.literal("ViaFabricPlus");
    private static final int FOOTER_GAP = 4;
    private final boolean backButton;
    protected Screen prevScreen;

    public VFPScreen(final Component title, final boolean backButton) {
        super(title);
        this.backButton = backButton;
    }

    /// Shows this screen; closing it goes back to the given one.
    public void open(final Screen prevScreen) {
        this.prevScreen = prevScreen;
        setScreen(this);
    }

    /// Shows the screen now on the client thread; from another thread, at the client's next tick.
    public static void setScreen(final Screen screen) {
        final Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.isSameThread()) {
            minecraft.gui.setScreen(screen);
        } else {
            minecraft.execute(() -> minecraft.gui.setScreen(screen));
        }
    }

    /// A notice in the corner, titled with the mod's name.
    public static void showToast(final Component message) {
        SystemToast.add(Minecraft.getInstance().getToastManager(), NAME, message);
    }

    @Override
    protected void init() {
        if (backButton) {
            addRenderableWidget(Button.builder(Component.literal("<-"), button -> onClose()).bounds(5, 5, 20, 20).build());
        }
    }

    /// Places the buttons side by side, centred along the bottom of the screen, and adds them.
    protected void addFooter(final Button... buttons) {
        if (buttons.length == 0) {
            return;
        }
        final int each = Math.max(1, Math.min(150, (width - 10 - FOOTER_GAP * (buttons.length - 1)) / buttons.length));
        final int total = each * buttons.length + FOOTER_GAP * (buttons.length - 1);
        int x = (width - total) / 2;
        for (final Button button : buttons) {
            button.setPosition(x, height - 25);
            button.setWidth(each);
            addRenderableWidget(button);
            x += each + FOOTER_GAP;
        }
    }

    /// Draws the mod's name above the screen; screens add their own title below it.
    public void renderTitle(final GuiGraphicsExtractor graphics) {
        graphics.centeredText(font, NAME, width / 2, 8, 0xFFFFFFFF);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        renderTitle(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(prevScreen);
    }
}
