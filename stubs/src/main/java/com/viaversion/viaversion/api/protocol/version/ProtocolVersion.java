/*
 * Stand-in for ViaVersion's ProtocolVersion (small working replacement, see README): named protocol versions in a
 * registry, looked up by name.
 */
package com.viaversion.viaversion.api.protocol.version;

import java.util.ArrayList;
import java.util.List;

public class ProtocolVersion {
    private static final List<ProtocolVersion> VERSIONS = new ArrayList<>();

    private final int version;
    private final String name;

    public ProtocolVersion(final int version, final String name) {
        this.version = version;
        this.name = name;
    }

    public static ProtocolVersion register(final int version, final String name) {
        final ProtocolVersion protocolVersion = new ProtocolVersion(version, name);
        VERSIONS.add(protocolVersion);
        return protocolVersion;
    }

    /// The registered version whose name equals or starts the given text, or null.
    public static ProtocolVersion getClosest(final String versionString) {
        for (final ProtocolVersion protocolVersion : VERSIONS) {
            if (protocolVersion.name.equals(versionString)) {
                return protocolVersion;
            }
        }
        for (final ProtocolVersion protocolVersion : VERSIONS) {
            if (versionString.startsWith(protocolVersion.name)) {
                return protocolVersion;
            }
        }
        return null;
    }

    public int getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " (" + version + ")";
    }
}
