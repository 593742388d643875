/*
 * Delivers a cartography state straight to the open cartography screen when its container id
 * matches the state's window id. Otherwise it keeps the state pending until take is called with
 * that window.
 */
package com.viaversion.viafabricplus.bedrock.inventory;

import com.viaversion.viafabricplus.bedrock.screen.BedrockCartographyScreen;

import net.minecraft.client.Minecraft;
import net.raphimc.viabedrock.api.model.CartographyState;

public final class BedrockCartographyContext {
    private static CartographyState pending;

    private BedrockCartographyContext() {
    }

    public static void accept(CartographyState state) {
        if (Minecraft.getInstance().gui.screen() instanceof BedrockCartographyScreen screen
            && screen.getMenu().containerId == state.windowId()
        ) {
            screen.accept(state);
            return;
        }
        // Only one state is held at a time, so a newer unmatched state replaces the older one.
        pending = state;
    }

    /**
     * Always clears the pending state and returns it only on a window match, so a mismatched state
     * is discarded.
     */
    public static CartographyState take(int windowId) {
        var state = pending;
        pending = null;
        return state != null && state.windowId() == windowId ? state : null;
    }

    public static void clear() {
        pending = null;
    }
}
