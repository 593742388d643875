/*
 * Swaps the block-break particle event for its silent variant only when on Bedrock and the local
 * actor caused it; any other event is returned unchanged.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.raphimc.viabedrock.protocol.data.enums.java.LevelEvent;

public final class BedrockMiningAudio {
    private BedrockMiningAudio() {}

    public static int localEvent(int event, boolean bedrock, boolean localActor) {
        return bedrock && localActor && event == LevelEvent.PARTICLES_DESTROY_BLOCK.getValue()
            ? LevelEvent.PARTICLES_DESTROY_BLOCK_NO_SOUND.getValue()
            : event;
    }
}
