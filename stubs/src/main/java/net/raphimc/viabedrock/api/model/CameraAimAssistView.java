/*
 * Replacement of extended ViaBedrock's CameraAimAssistView, written from the mod's calls: the aim assist the server set
 * (preset, view angle in degrees, distance in blocks) and the camera it works in.
 */
package net.raphimc.viabedrock.api.model;

public record CameraAimAssistView(String presetId, float viewAngle, float distance, Camera camera) {

    public enum Camera {
        ANY,
        FIRST_PERSON
    }
}
