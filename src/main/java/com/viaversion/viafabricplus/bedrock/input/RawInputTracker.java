/*
 * Remembers the last input sample and reports whether a new one differs from it.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.raphimc.viabedrock.api.model.PlayerInput;

public final class RawInputTracker {
    private PlayerInput previous;

    public boolean changed(final PlayerInput sample) {
        // After `clear`, previous is null, so the next sample counts as changed.
        if (sample.equals(previous)) return false;
        previous = sample;
        return true;
    }

    public void clear() {
        previous = null;
    }
}
