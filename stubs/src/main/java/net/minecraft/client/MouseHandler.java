/*
 * Stand-in for Minecraft's MouseHandler (plain stand-in of the host, see README): the pointer in window pixels and the
 * button held. The host's mouse (a test or a run) moves it, presses and releases buttons (1 primary, 3 secondary) and
 * scrolls; each goes to the open screen at the pointer in GUI units: a move, then a drag while a button is held; a
 * press (a double click when the same button was pressed within 250 ms), a release; a scroll.
 */
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Util;

public class MouseHandler {
    private static final long DOUBLE_CLICK_MILLIS = 250L;
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private int activeButton = -1;
    private int lastClickButton = -1;
    private long lastClickTime;

    public MouseHandler(final Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public double getScaledXPos(final Window window) {
        return xpos * window.getGuiScaledWidth() / window.getWidth();
    }

    public double getScaledYPos(final Window window) {
        return ypos * window.getGuiScaledHeight() / window.getHeight();
    }

    /// The pointer moved to the window pixel.
    public void onMove(final double x, final double y) {
        final Window window = minecraft.getWindow();
        final double previousX = getScaledXPos(window);
        final double previousY = getScaledYPos(window);
        xpos = x;
        ypos = y;
        final Screen screen = minecraft.gui.screen();
        if (screen == null) {
            return;
        }
        final double scaledX = getScaledXPos(window);
        final double scaledY = getScaledYPos(window);
        screen.mouseMoved(scaledX, scaledY);
        if (activeButton != -1) {
            screen.mouseDragged(new MouseButtonEvent(scaledX, scaledY, activeButton), scaledX - previousX, scaledY - previousY);
        }
    }

    /// A button pressed or released at the pointer, with the modifier keys held.
    public void onButton(final int button, final boolean pressed, final int modifiers) {
        final Screen screen = minecraft.gui.screen();
        final Window window = minecraft.getWindow();
        final MouseButtonEvent event = new MouseButtonEvent(getScaledXPos(window), getScaledYPos(window), button, modifiers);
        if (pressed) {
            final long now = Util.getMillis();
            final boolean doubleClick = button == lastClickButton && now - lastClickTime < DOUBLE_CLICK_MILLIS;
            lastClickButton = button;
            lastClickTime = now;
            activeButton = button;
            if (screen != null) {
                screen.mouseClicked(event, doubleClick);
            }
        } else {
            if (activeButton == button) {
                activeButton = -1;
            }
            if (screen != null) {
                screen.mouseReleased(event);
            }
        }
    }

    /// The wheel turned (or the pad swiped) by the amounts, at the pointer.
    public void onScroll(final double horizontal, final double vertical) {
        final Screen screen = minecraft.gui.screen();
        if (screen != null) {
            final Window window = minecraft.getWindow();
            screen.mouseScrolled(getScaledXPos(window), getScaledYPos(window), horizontal, vertical);
        }
    }
}
