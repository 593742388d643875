/*
 * Holds the current snapshot behind a generation counter: clear bumps it, and accept stores a
 * snapshot only if it carries the current generation.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import net.raphimc.viabedrock.api.model.LocatorBarSnapshot;

final class LocatorBarSession {
    /**
     * Volatile so a read on another thread sees the latest clear.
     */
    private volatile long generation;
    private LocatorBarSnapshot snapshot;

    long generation() {
        return generation;
    }

    boolean accept(long receivedGeneration, LocatorBarSnapshot snapshot) {
        if (receivedGeneration != generation) {
            return false;
        }
        this.snapshot = snapshot;
        return true;
    }

    LocatorBarSnapshot snapshot() {
        return snapshot;
    }

    void clear() {
        ++generation;
        snapshot = null;
    }
}
