/*
 * Stand-in for ViaFabricPlus core's ProtocolCategory (small working replacement, see README): how the version list
 * groups a version.
 */
package com.viaversion.viafabricplus.screen.impl.protocol;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

public enum ProtocolCategory {
    LEGACY, MODERN;

    /// Java 1.9 (protocol 107) and later count as modern.
    public static ProtocolCategory of(final ProtocolVersion protocolVersion) {
        return protocolVersion.getVersion() >= 107 ? MODERN : LEGACY;
    }
}
