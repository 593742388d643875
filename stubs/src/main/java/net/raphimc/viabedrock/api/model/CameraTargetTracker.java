/*
 * Replacement of extended ViaBedrock's CameraTargetTracker, written from the mod's calls: the sample of a tracked target.
 */
package net.raphimc.viabedrock.api.model;

public final class CameraTargetTracker {
    private CameraTargetTracker() {
    }

    /// A tracked actor's centre and yaw in Java degrees.
    public record Sample(CameraPose.Vector center, float yaw) {
    }
}
