/*
 * Computes the camera pose the server asks for on every rendered frame. Position snapshots are
 * queued and filtered by sequence, while tracking, spline and follow snapshots go straight to
 * their runtimes. The expected order per frame is beginFrame, then perspective, then frame.
 * beginFrame stores the partial tick and sets preparingTarget, so perspective answers from the
 * newest requested mode. frame clears that flag, drains the queue into state, and restarts the
 * pose timeline for each non-local snapshot. It then advances the tracking and follow runtimes
 * with actor lookups, picks a target pose by mode, and eases the rendered pose toward it. A null
 * result means the local camera is kept. turn forwards mouse input to the follow runtime only in
 * boom mode.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.UUID;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.CameraAudioListener;
import net.raphimc.viabedrock.api.model.CameraFollowRuntime;
import net.raphimc.viabedrock.api.model.CameraFollowState;
import net.raphimc.viabedrock.api.model.CameraPose;
import net.raphimc.viabedrock.api.model.CameraPoseTimeline;
import net.raphimc.viabedrock.api.model.CameraPositionState;
import net.raphimc.viabedrock.api.model.CameraSplineState;
import net.raphimc.viabedrock.api.model.CameraTargetTracker;
import net.raphimc.viabedrock.api.model.CameraTrackingRuntime;
import net.raphimc.viabedrock.api.model.CameraTrackingState;
import net.raphimc.viabedrock.api.model.NativeActorBoundsMessage;
import net.raphimc.viabedrock.api.model.NativeActorMessage;

public final class BedrockCameraPosition {
    private static final CameraFollowRuntime FOLLOW = new CameraFollowRuntime();
    private static final CameraTrackingRuntime TRACKING = new CameraTrackingRuntime();
    private static final CameraPoseTimeline TIMELINE = new CameraPoseTimeline();
    /**
     * Snapshots accepted but not yet consumed by frame, oldest first.
     */
    private static final Deque<CameraPositionState> PENDING = new ArrayDeque<>();
    private static CameraPositionState state = CameraPositionState.EMPTY;
    /**
     * The last pose frame produced, or the caller's normal pose while in local mode. It is the
     * start of each new transition and the BOOM fallback, and it is null until the first frame
     * after clear.
     */
    private static CameraPose rendered;
    private static long acceptedSequence = -1;
    private static long appliedSequence = -1;
    private static long previousFrame;
    /**
     * True from beginFrame until frame runs; it switches perspective between the requested mode
     * and the mode of the rendered pose.
     */
    private static boolean preparingTarget;
    /**
     * The partial tick from beginFrame, used to interpolate player and entity positions.
     */
    private static float partialTick;

    private BedrockCameraPosition() {
    }

    public static void accept(final CameraPositionState snapshot) {
        // Sequences at or below the last accepted one are stale or repeated and are ignored.
        if (snapshot.sequence() <= acceptedSequence) {
            return;
        }
        acceptedSequence = snapshot.sequence();
        PENDING.addLast(snapshot);
    }

    public static void accept(final CameraTrackingState snapshot) {
        TRACKING.accept(snapshot);
    }

    public static void accept(final CameraSplineState snapshot) {
        TRACKING.accept(snapshot);
    }

    public static void accept(final CameraFollowState snapshot) {
        FOLLOW.accept(snapshot);
    }

    public static void turn(final float pitchDelta, final float yawDelta) {
        // The newest requested snapshot is used even before frame applies it, so input is tagged
        // with the sequence the player is actually reacting to.
        final CameraPositionState requested = PENDING.isEmpty() ? state : PENDING.getLast();
        // Input is forwarded only in BOOM mode, and NaN or infinite deltas are discarded.
        if (requested.mode() == CameraPositionState.Mode.BOOM && Float.isFinite(pitchDelta) && Float.isFinite(yawDelta)) {
            FOLLOW.input(requested.sequence(), pitchDelta, yawDelta);
        }
    }

    public static void clear() {
        FOLLOW.clear();
        TRACKING.clear();
        PENDING.clear();
        state = CameraPositionState.EMPTY;
        rendered = null;
        appliedSequence = -1;
        acceptedSequence = -1;
        previousFrame = 0;
        preparingTarget = false;
        partialTick = 0.0F;
    }

    public static void beginFrame(final float tick) {
        partialTick = tick;
        preparingTarget = true;
    }

    public static CameraAudioListener playerListener() {
        final LocalPlayer player = Minecraft.getInstance().player;
        // Returns null in local mode, when the snapshot does not ask for player audio, or with no
        // player; otherwise the listener sits at the player's interpolated eye position with its
        // current pitch and yaw.
        if (state.mode() == CameraPositionState.Mode.LOCAL || !state.playerAudio() || player == null) {
            return null;
        }

        final Vec3 position = player.getEyePosition(partialTick);
        return CameraAudioListener.player(
                new CameraPose.Vector((float) position.x, (float) position.y, (float) position.z),
                player.getXRot(),
                player.getYRot()
        );
    }

    public static CameraType perspective(final CameraType local) {
        final CameraPositionState.Mode mode;
        if (preparingTarget) {
            final CameraPositionState requested = PENDING.isEmpty() ? state : PENDING.getLast();
            // While a frame is being prepared, FREE and BOOM are reported as LOCAL and every other
            // requested mode is reported as it stands.
            mode = requested.mode() == CameraPositionState.Mode.FREE || requested.mode() == CameraPositionState.Mode.BOOM
                    ? CameraPositionState.Mode.LOCAL : requested.mode();
        } else {
            // After frame, the mode comes from the rendered pose's renderingMode, which must be a
            // valid Mode ordinal because it is used to index values().
            mode = state.mode() == CameraPositionState.Mode.LOCAL || rendered == null
                    ? CameraPositionState.Mode.LOCAL : CameraPositionState.Mode.values()[rendered.renderingMode()];
        }

        return switch (mode) {
            case LOCAL -> local;
            case FIRST_PERSON -> CameraType.FIRST_PERSON;
            // FREE and BOOM both render as third person from behind.
            case THIRD_PERSON, FREE, BOOM -> CameraType.THIRD_PERSON_BACK;
            case THIRD_PERSON_FRONT -> CameraType.THIRD_PERSON_FRONT;
        };
    }

    public static CameraPose frame(final CameraPose normal) {
        preparingTarget = false;
        final long now = System.nanoTime();
        // Zero delta on the first frame after clear.
        final float delta = previousFrame == 0 ? 0.0F : Math.max(0.0F, (now - previousFrame) / 1_000_000_000.0F);
        previousFrame = now;

        boolean changed = false;
        while (!PENDING.isEmpty()) {
            final CameraPositionState snapshot = PENDING.removeFirst();
            state = snapshot;
            if (snapshot.mode() != CameraPositionState.Mode.LOCAL) {
                // Only a live snapshot directly following the last applied one keeps its duration;
                // e.g. with 9 applied, live snapshot 10 eases over its duration, but snapshot 12
                // begins a zero-length transition.
                final boolean continuous = snapshot.live() && snapshot.sequence() == appliedSequence + 1;
                // The transition starts from the last rendered pose, or from the normal pose when
                // none exists.
                TIMELINE.begin(rendered != null ? rendered : normal, continuous ? snapshot.duration() : 0.0F, snapshot.ease());
            }
            appliedSequence = snapshot.sequence();
            changed = true;
        }

        // Both runtimes advance even in local mode, so their state keeps pace with time whatever
        // the mode is.
        TRACKING.advance(delta, BedrockCameraPosition::targetActor);
        FOLLOW.advance(delta, localFollowActor(), BedrockCameraPosition::followActor, new BedrockCameraWorld(Minecraft.getInstance().level));
        if (state.mode() == CameraPositionState.Mode.LOCAL) {
            // Storing the normal pose means a later switch away from local mode starts its
            // transition from the player's own view.
            rendered = normal;
            return null;
        }

        // Both active poses are tied to the current state sequence; a null result lets the switch
        // below fall back.
        final CameraPose tracked = TRACKING.active(state.sequence(), normal.fov(), CameraPositionState.Mode.FREE.ordinal());
        final CameraPose follow = FOLLOW.active(state.sequence(), normal.fov(), CameraPositionState.Mode.BOOM.ordinal());
        final CameraPose target = switch (state.mode()) {
            // Without an active tracking pose, FREE uses the snapshot's fixed position, pitch and
            // yaw with the normal FOV.
            case FREE -> tracked != null ? tracked : CameraPose.fromDegrees(
                    state.position(),
                    state.pitch(),
                    state.yaw(),
                    normal.fov(),
                    CameraPositionState.Mode.FREE.ordinal()
            );
            // Without an active follow pose, BOOM holds the last rendered pose, or the normal
            // pose.
            case BOOM -> follow != null ? follow : rendered != null ? rendered : normal;
            // Other modes keep the normal position and orientation but tag the pose with the
            // state's mode ordinal, which perspective reads back later.
            default -> new CameraPose(normal.position(), normal.orientation(), normal.fov(), state.mode().ordinal());
        };

        // On a frame that applied snapshots, the timeline advances by zero, so the new transition
        // is seen from its very beginning.
        rendered = TIMELINE.advance(changed ? 0.0F : delta, target, null);
        return rendered;
    }

    /**
     * Reuses the follow lookup and keeps only its center and yaw; returns null when the actor is
     * unknown or has no sample.
     */
    private static CameraTrackingRuntime.Actor targetActor(final long uniqueId) {
        final CameraFollowRuntime.Actor actor = followActor(uniqueId);
        return actor == null || actor.sample() == null ? null : new CameraTrackingRuntime.Actor(
                actor.lifetime(),
                new CameraTargetTracker.Sample(actor.sample().center(), actor.sample().yaw())
        );
    }

    /**
     * The player's interpolated feet position serves as both origin and center. The result is null
     * without a player or without an actor snapshot for the player's UUID.
     */
    private static CameraFollowRuntime.Actor localFollowActor() {
        final LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return null;
        }
        final NativeActorMessage.Snapshot snapshot = BedrockActorState.state(player.getUUID());
        if (snapshot == null) {
            return null;
        }
        final Vec3 position = player.getPosition(partialTick);
        final CameraPose.Vector origin = new CameraPose.Vector((float) position.x, (float) position.y, (float) position.z);
        return new CameraFollowRuntime.Actor(snapshot.lifetime(), new CameraFollowRuntime.Sample(origin, origin, player.getYRot(partialTick)));
    }

    /**
     * Resolves the unique id to a UUID, an actor snapshot and a level entity, and returns null if
     * the id, level or snapshot is missing.
     */
    private static CameraFollowRuntime.Actor followActor(final long uniqueId) {
        final ClientLevel level = Minecraft.getInstance().level;
        final UUID uuid = BedrockActorState.uuidByUniqueId(uniqueId);
        if (level == null || uuid == null) {
            return null;
        }
        final NativeActorMessage.Snapshot snapshot = BedrockActorState.state(uuid);
        if (snapshot == null) {
            return null;
        }
        final Entity entity = level.getEntity(uuid);
        final NativeActorBoundsMessage bounds = BedrockActorState.bounds(uuid);
        // A missing or removed entity, bounds that are absent or from another lifetime, or a
        // missing height still yields an actor that carries its lifetime but has no sample.
        if (entity == null || entity.isRemoved() || bounds == null || !bounds.lifetime().equals(snapshot.lifetime())
            || bounds.height() == null) {
            return new CameraFollowRuntime.Actor(snapshot.lifetime(), null);
        }
        // Heights or scales that are non-finite or negative, and products that are non-finite or
        // at least 1.0E9, are rejected the same way.
        if (!Float.isFinite(bounds.height()) || bounds.height() < 0.0F
            || !Float.isFinite(snapshot.scale()) || snapshot.scale() < 0.0F
            || !Float.isFinite(bounds.height() * snapshot.scale()) || bounds.height() * snapshot.scale() >= 1.0E9F) {
            return new CameraFollowRuntime.Actor(snapshot.lifetime(), null);
        }

        final float height = NativeActorBoundsMessage.scaledDimension(bounds.height(), snapshot.scale());
        final Vec3 position = entity.getPosition(partialTick);
        // The center is half the scaled height above the interpolated position; a scaled height of
        // 1.8 puts it 0.9 above the feet.
        return new CameraFollowRuntime.Actor(snapshot.lifetime(), new CameraFollowRuntime.Sample(
                new CameraPose.Vector((float) position.x, (float) position.y, (float) position.z),
                new CameraPose.Vector((float) position.x, (float) position.y + height * 0.5F, (float) position.z),
                entity.getYRot(partialTick)
        ));
    }
}
