/*
 * Caches the last furnace options for each furnace type, scoped to one connection. Calls with any
 * other connection, or null, do nothing or answer null and -1. The revision rises on begin, on
 * clear and whenever a stored value changes, so readers can detect stale copies.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.raphimc.viabedrock.protocol.model.FurnaceOptions;

final class NativeFurnacePreferenceState<C> {

    private C owner;
    private final Map<Integer, FurnaceOptions> values = new HashMap<>();
    private long revision;

    void begin(final C connection) {
        this.owner = Objects.requireNonNull(connection);
        this.values.clear();
        this.revision++;
    }

    void accept(final C connection, final FurnaceOptions options) {
        if (connection == null || this.owner != connection) return;
        // put returns the previous value, and the revision rises only when it differs, so
        // resending identical options changes nothing.
        if (!Objects.equals(this.values.put(options.furnaceType(), options), options)) this.revision++;
    }

    FurnaceOptions options(final C connection, final int family) {
        return connection == null || this.owner != connection ? null : this.values.get(family);
    }

    long revision(final C connection) {
        return connection == null || this.owner != connection ? -1L : this.revision;
    }

    void clear(final C connection) {
        if (connection == null || this.owner != connection) return;
        this.owner = null;
        this.values.clear();
        this.revision++;
    }

}
