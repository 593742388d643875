/*
 * Replacement of extended ViaBedrock's Java LevelEvent enum, written from the mod's calls: the Java level event ids
 * the translator sends. PARTICLES_DESTROY_BLOCK is Java's block-break event (particles and sound); the no-sound
 * variant is the translator's own id (Java has none), for a break whose sound the client already played.
 */
package net.raphimc.viabedrock.protocol.data.enums.java;

public enum LevelEvent {
    PARTICLES_DESTROY_BLOCK(2001),
    PARTICLES_DESTROY_BLOCK_NO_SOUND(-2001);

    private final int value;

    LevelEvent(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
