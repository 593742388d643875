/*
 * Replacement of extended ViaBedrock's ServerboundBedrockPackets, written from the mod's calls: the Bedrock packets
 * the client sends that the mod writes itself, with their Bedrock packet ids.
 * LOGIN is the one the translator's login step sends.
 */
package net.raphimc.viabedrock.protocol;

import com.viaversion.viaversion.api.protocol.packet.ServerboundPacketType;

public enum ServerboundBedrockPackets implements ServerboundPacketType {
    LOGIN(1),
    PLAYER_SKIN(93),
    EMOTE(138),
    EMOTE_LIST(152);

    private final int id;

    ServerboundBedrockPackets(final int id) {
        this.id = id;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name();
    }
}
