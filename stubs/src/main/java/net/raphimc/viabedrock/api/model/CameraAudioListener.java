/*
 * Replacement of extended ViaBedrock's CameraAudioListener, written from the mod's calls: where sounds are heard from
 * and the listener's forward and up directions.
 */
package net.raphimc.viabedrock.api.model;

public record CameraAudioListener(CameraPose.Vector position, CameraPose.Vector forward, CameraPose.Vector up) {

    /// A listener at the player's eyes, facing along Java pitch/yaw degrees.
    public static CameraAudioListener player(final CameraPose.Vector position, final float pitch, final float yaw) {
        return new CameraAudioListener(position, ModelSupport.direction(pitch, yaw), ModelSupport.direction(pitch - 90.0F, yaw));
    }
}
