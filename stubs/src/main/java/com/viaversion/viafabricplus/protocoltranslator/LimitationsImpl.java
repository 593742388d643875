/*
 * Stand-in for ViaFabricPlus core's LimitationsImpl (small working replacement, see README): the longest chat
 * message the target version takes.
 */
package com.viaversion.viafabricplus.protocoltranslator;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

public final class LimitationsImpl {

    private LimitationsImpl() {
    }

    /// Java 1.11 (protocol 315) raised the limit from 100 to 256 characters.
    public static int maxChatLength(final ProtocolVersion protocolVersion) {
        return protocolVersion.getVersion() >= 315 ? 256 : 100;
    }
}
