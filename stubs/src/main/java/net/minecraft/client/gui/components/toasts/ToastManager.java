/*
 * Stand-in for Minecraft's ToastManager (plain stand-in of the host, see README): the notices shown so far, oldest
 * first (the host draws none, so a run can read them).
 */
package net.minecraft.client.gui.components.toasts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ToastManager {
    private final List<Toast> toasts = new CopyOnWriteArrayList<>();

    public void addToast(final Toast toast) {
        toasts.add(toast);
    }

    public List<Toast> toasts() {
        return List.copyOf(toasts);
    }

    public void clear() {
        toasts.clear();
    }
}
