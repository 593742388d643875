/*
 * Feeds server field-of-view snapshots into a timeline and turns its result back into the degrees
 * the renderer uses. accept queues a snapshot with its arrival time, dropping any that is not
 * newer than the last one accepted. project is called each frame with the normal and the currently
 * rendered FOV, and it drains the queue. A snapshot whose command directly follows the last
 * applied sequence is applied as an incremental change; any other snapshot restores its full
 * transition and fast-forwards by the time it waited. When nothing was restored, the timeline
 * advances by the frame's own delta.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.util.Mth;
import net.raphimc.viabedrock.api.model.CameraFovState;
import net.raphimc.viabedrock.api.model.CameraFovTimeline;

public final class BedrockCameraFov {
    private static final CameraFovTimeline TIMELINE = new CameraFovTimeline();
    private static final Deque<Pending> PENDING = new ArrayDeque<>();
    /**
     * acceptedSequence filters the queue against repeats and stale snapshots, while
     * appliedSequence tracks which snapshot the timeline last consumed so gaps can be detected.
     */
    private static long acceptedSequence = -1;
    private static long appliedSequence = -1;
    private static long previousFrame;

    private BedrockCameraFov() {
    }

    public static void accept(final CameraFovState state) {
        if (state.sequence() <= acceptedSequence) {
            return;
        }
        acceptedSequence = state.sequence();
        PENDING.addLast(new Pending(state, System.nanoTime()));
    }

    public static CameraFovState.Transition current() {
        return TIMELINE.state();
    }

    public static void clear() {
        TIMELINE.restore(CameraFovState.Transition.EMPTY);
        PENDING.clear();
        acceptedSequence = -1;
        appliedSequence = -1;
        previousFrame = 0;
    }

    public static float project(final float normalDegrees, final float renderedDegrees) {
        final long now = System.nanoTime();
        // previousFrame is 0 after clear, so the first frame advances by zero seconds instead of
        // by the time since an arbitrary clock origin.
        final float delta = previousFrame == 0 ? 0.0F : Math.max(0.0F, (now - previousFrame) / 1_000_000_000.0F);
        previousFrame = now;

        final CameraFovState.Value normal = CameraFovState.Value.constant(normalDegrees * Mth.DEG_TO_RAD);
        // A rendered value that is NaN, infinite, zero or negative falls back to the normal FOV.
        final CameraFovState.Value rendered = Float.isFinite(renderedDegrees) && renderedDegrees > 0.0F
                ? CameraFovState.Value.constant(renderedDegrees * Mth.DEG_TO_RAD)
                : normal;
        boolean restored = false;
        CameraFovState.Value projection = null;

        while (!PENDING.isEmpty()) {
            final Pending pending = PENDING.removeFirst();
            final CameraFovState snapshot = pending.state;
            // Example: with 4 applied, snapshot 5 with a command is applied incrementally, but
            // snapshot 7 means 5 and 6 were never seen, so its full transition is restored
            // instead.
            if (snapshot.command() != null && snapshot.sequence() == appliedSequence + 1) {
                TIMELINE.apply(snapshot.command(), rendered, normal);
                restored = false;
            } else {
                TIMELINE.restore(snapshot.transition().resolveLocal(normal.radians()));
                // The restored transition is advanced by its own elapsed time plus the seconds it
                // spent queued, which brings it up to now.
                projection = TIMELINE.advance(snapshot.elapsed() + Math.max(0.0F, (now - pending.receivedAt) / 1_000_000_000.0F));
                restored = true;
            }
            appliedSequence = snapshot.sequence();
        }

        // After a restore the timeline is already at now, so advancing it again by this frame's
        // delta would count the frame twice.
        if (!restored) {
            projection = TIMELINE.advance(delta);
        }
        // With no projection the normal degrees pass through unchanged; otherwise radians are
        // converted back to degrees.
        return projection == null ? normalDegrees : projection.radians() / Mth.DEG_TO_RAD;
    }

    private record Pending(CameraFovState state, long receivedAt) {
    }
}
