/*
 * Stand-in for Minecraft's TextInputManager (plain stand-in of the host, see README): whether the window takes text
 * input (the input method is on) and the area of the screen where text is being typed, for the input method's
 * window.
 */
package com.mojang.blaze3d.platform;

public final class TextInputManager {
    private boolean active;
    private Area area;

    public boolean isTextInputActive() {
        return active;
    }

    public void setTextInputActive(final boolean active) {
        this.active = active;
        if (!active) {
            area = null;
        }
    }

    public void setTextInputArea(final int x0, final int y0, final int x1, final int y1) {
        area = new Area(x0, y0, x1, y1);
    }

    /// Where text is typed, or null when text input is off or no field told yet.
    public Area textInputArea() {
        return area;
    }

    public record Area(int x0, int y0, int x1, int y1) {
    }
}
