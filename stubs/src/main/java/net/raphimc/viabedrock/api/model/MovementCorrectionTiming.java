/*
 * Replacement of extended ViaBedrock's MovementCorrectionTiming, written from the mod's calls: the client physics frame
 * a server correction or motion refers to (negative: none, the next frame), and where in the retained frame history
 * it is applied.
 */
package net.raphimc.viabedrock.api.model;

public record MovementCorrectionTiming(long frame) {
    /// A correction states the position after its frame ran, so it is applied before the frame after it.
    public Placement locate(final long oldestFrame, final long completedFrame) {
        return place(frame < 0L ? -1L : frame + 1L, oldestFrame, completedFrame);
    }

    /// A motion is set when its frame starts, so it is applied before that frame.
    public Placement locateMotion(final long oldestFrame, final long completedFrame) {
        return place(frame, oldestFrame, completedFrame);
    }

    /// Null when nothing is retained, the frame is older than the history or lies beyond the next frame.
    private static Placement place(final long target, final long oldestFrame, final long completedFrame) {
        if (oldestFrame < 0L) {
            return null;
        }
        final long next = completedFrame + 1L;
        final long placed = target < 0L ? next : target;
        if (placed < oldestFrame || placed > next) {
            return null;
        }
        return new Placement(placed, placed == next, placed < next);
    }

    /// The frame that receives the command; pending: that frame has not run yet; dirty: it ran already, so applying
    /// the command there changes history.
    public record Placement(long frame, boolean pending, boolean dirty) {
    }
}
