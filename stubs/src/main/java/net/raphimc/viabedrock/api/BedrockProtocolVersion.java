/*
 * Replacement of extended ViaBedrock's BedrockProtocolVersion, written from the mod's calls: the Bedrock version
 * registered in ViaVersion's version registry.
 */
package net.raphimc.viabedrock.api;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

public final class BedrockProtocolVersion {
    public static final ProtocolVersion BEDROCK_LATEST = ProtocolVersion.register(898, "Bedrock 1.21.130");

    private BedrockProtocolVersion() {
    }
}
