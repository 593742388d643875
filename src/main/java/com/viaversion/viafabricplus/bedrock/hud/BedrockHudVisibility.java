/*
 * Holds one process-wide HUD visibility snapshot: accept replaces it, hidden asks it about a
 * single element, and clear puts back DEFAULT.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import net.raphimc.viabedrock.api.model.HudVisibilityState;
import net.raphimc.viabedrock.protocol.data.enums.bedrock.generated.HudElement;

/**
 * Current Bedrock HUD element visibility state.
 */
public final class BedrockHudVisibility {
    /**
     * Static and shared by all callers; it starts as DEFAULT and returns to it on clear.
     */
    private static HudVisibilityState state = HudVisibilityState.DEFAULT;

    private BedrockHudVisibility() {
    }

    public static HudVisibilityState current() {
        return state;
    }

    public static void accept(HudVisibilityState snapshot) {
        state = snapshot;
    }

    public static boolean hidden(HudElement element) {
        return state.hides(element);
    }

    public static void clear() {
        state = HudVisibilityState.DEFAULT;
    }
}
