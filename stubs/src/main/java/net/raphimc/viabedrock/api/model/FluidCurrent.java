/*
 * Replacement of extended ViaBedrock's FluidCurrent, written from the mod's calls: the native current a fluid
 * pushes an actor with.
 */
package net.raphimc.viabedrock.api.model;

public final class FluidCurrent {

    private FluidCurrent() {
    }

    public record State(float x, float y, float z) {
    }
}
