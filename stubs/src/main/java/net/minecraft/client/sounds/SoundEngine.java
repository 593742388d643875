/*
 * Stand-in for Minecraft's SoundEngine (plain stand-in of the host, see README): the library of sources (no sound
 * device is opened, nothing plays), the channel access over it, the listener taken from the camera and the volume of
 * each sound category. It counts as loaded from the start until an emergency shutdown.
 */
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Library;
import com.mojang.blaze3d.audio.ListenerTransform;

import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public class SoundEngine {
    private final Library library = new Library(28, 4);
    private final ChannelAccess channelAccess = new ChannelAccess(library, Runnable::run);
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);
    private boolean loaded = true;
    private boolean paused;
    private Set<SoundSource> pauseExceptions = Set.of();
    private ListenerTransform listener = new ListenerTransform(Vec3.ZERO, new Vec3(0, 0, -1), new Vec3(0, 1, 0));

    public ListenerTransform getListenerTransform() {
        return listener;
    }

    /// The listener takes the camera's position and facing.
    public void updateSource(final Camera camera) {
        if (!camera.isInitialized()) {
            return;
        }
        final Vector3f forward = camera.rotation().transform(new Vector3f(0, 0, -1));
        final Vector3f up = camera.rotation().transform(new Vector3f(0, 1, 0));
        listener = new ListenerTransform(camera.position(), new Vec3(forward.x, forward.y, forward.z), new Vec3(up.x, up.y, up.z));
    }

    public void tick(final boolean paused) {
        if (loaded && !paused) {
            channelAccess.scheduleTick();
        }
    }

    public void setCategoryVolume(final SoundSource category, final float volume) {
        volumes.put(category, volume);
    }

    private float calculateVolume(final float gain, final SoundSource category) {
        return (float) Mth.clamp(gain * volumes.getOrDefault(category, 1.0F), 0.0, 1.0);
    }

    public void pauseAllExcept(final SoundSource... categories) {
        // Only records the pause here, unlike Minecraft's engine, which also pauses the playing
        // channels whose category is not excepted.
        paused = true;
        pauseExceptions = Set.of(categories);
    }

    public void resume() {
        paused = false;
        pauseExceptions = Set.of();
    }

    public boolean paused() {
        return paused;
    }

    public Set<SoundSource> pauseExceptions() {
        return pauseExceptions;
    }

    public void stopAll() {
        if (loaded) {
            channelAccess.clear();
        }
    }

    public void emergencyShutdown() {
        loaded = false;
        library.cleanup();
    }

    /// The sources in use, as a run can inspect what would sound.
    public Library library() {
        return library;
    }

    public enum PlayResult {
        STARTED, STARTED_SILENTLY, NOT_STARTED
    }
}
