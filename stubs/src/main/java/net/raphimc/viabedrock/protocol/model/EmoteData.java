/*
 * Replacement of extended ViaBedrock's EmoteData, written from the mod's calls: the body of a Bedrock emote packet:
 * the emoting actor's runtime id, the emote's id, its length in ticks, the player's XUID and platform id, and the
 * emote flags (1 sent by the server, 2 mute the chat announcement).
 */
package net.raphimc.viabedrock.protocol.model;

import java.util.UUID;

public record EmoteData(long runtimeEntityId, UUID emoteId, long emoteLengthTicks, String xuid, String platformId, int flags) {
}
