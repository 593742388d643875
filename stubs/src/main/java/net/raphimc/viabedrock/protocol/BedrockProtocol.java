/*
 * Replacement of extended ViaBedrock's BedrockProtocol, written from the mod's calls: its mapping data.
 */
package net.raphimc.viabedrock.protocol;

import net.raphimc.viabedrock.protocol.data.BedrockMappingData;

public final class BedrockProtocol {
    public static final BedrockMappingData MAPPINGS = new BedrockMappingData();

    private BedrockProtocol() {
    }
}
