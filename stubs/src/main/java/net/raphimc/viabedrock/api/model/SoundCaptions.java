/*
 * Replacement of extended ViaBedrock's SoundCaptions, written from the mod's calls: the caption list of Bedrock
 * sounds. A caption lives for its duration from its last refresh and fades out over its last quarter; time passes
 * only through advance. Also which side of the listener a sound is on, and which sounds get a caption.
 */
package net.raphimc.viabedrock.api.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.raphimc.viabedrock.protocol.model.Position3f;

public final class SoundCaptions {
    /// Most captions kept; refreshing a new one drops the oldest.
    private static final int MAX_CAPTIONS = 16;
    /// Part of a caption's life over which it fades out.
    private static final float FADE_SHARE = 0.25F;
    /// Share of the sideways direction beyond which a sound is on a side.
    private static final double SIDE_THRESHOLD = 0.5;

    private final Map<String, Entry> entries = new LinkedHashMap<>();
    private long lastAdvance;
    private boolean advanced;

    public enum Direction {
        LEFT,
        CENTER,
        RIGHT
    }

    /// A shown caption with its opacity (1 fully shown, 0 gone).
    public record Caption(String text, Direction direction, boolean ownSound, float opacity) {
    }

    /// The side of the listener the source is on: forward x up points right. Global sounds, or a source on the
    /// listener, are centred.
    public static Direction direction(
            final Position3f source,
            final Position3f listener,
            final Position3f forward,
            final Position3f up,
            final boolean global
    ) {
        if (global) {
            return Direction.CENTER;
        }
        final double dx = source.x() - listener.x();
        final double dy = source.y() - listener.y();
        final double dz = source.z() - listener.z();
        final double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
        final double rightX = (double) forward.y() * up.z() - (double) forward.z() * up.y();
        final double rightY = (double) forward.z() * up.x() - (double) forward.x() * up.z();
        final double rightZ = (double) forward.x() * up.y() - (double) forward.y() * up.x();
        final double rightLength = Math.sqrt(rightX * rightX + rightY * rightY + rightZ * rightZ);
        if (!(length > 1.0E-6) || !(rightLength > 1.0E-6)) {
            return Direction.CENTER;
        }
        final double side = (dx * rightX + dy * rightY + dz * rightZ) / (length * rightLength);
        if (side > SIDE_THRESHOLD) {
            return Direction.RIGHT;
        }
        return side < -SIDE_THRESHOLD ? Direction.LEFT : Direction.CENTER;
    }

    /// Whether a sound gets a caption: heard, with volume, a caption key, and not ambient when ambient captions are
    /// hidden (ambient: an "ambient." event or an ambient caption key).
    public static boolean admits(
            final String event,
            final String key,
            final float volume,
            final boolean heard,
            final boolean hideAmbient
    ) {
        if (!heard || !(volume > 0.0F) || key == null || key.isBlank() || event == null || event.isEmpty()) {
            return false;
        }
        final boolean ambient = event.startsWith("ambient.") || key.contains(".ambient.") || key.startsWith("ambient.");
        return !(hideAmbient && ambient);
    }

    /// Shows the caption text again for durationMillis, from the side given; a new text is added last.
    public void refresh(final String text, final Direction direction, final boolean ownSound, final int durationMillis) {
        if (text == null || text.isEmpty() || durationMillis <= 0) {
            return;
        }
        entries.remove(text);
        while (entries.size() >= MAX_CAPTIONS) {
            final Iterator<String> oldest = entries.keySet().iterator();
            oldest.next();
            oldest.remove();
        }
        entries.put(text, new Entry(direction, ownSound, durationMillis * 1_000_000L));
    }

    /// Moves the captions' clock to now (nanoseconds) and drops those that ran out.
    public void advance(final long now) {
        final long elapsed = advanced ? Math.max(0L, now - lastAdvance) : 0L;
        lastAdvance = now;
        advanced = true;
        final Iterator<Entry> iterator = entries.values().iterator();
        while (iterator.hasNext()) {
            final Entry entry = iterator.next();
            entry.age += elapsed;
            if (entry.age >= entry.duration) {
                iterator.remove();
            }
        }
    }

    /// The live captions, oldest first; own sounds left out when hideOwn is set.
    public List<Caption> visible(final boolean hideOwn) {
        final List<Caption> result = new ArrayList<>();
        entries.forEach((text, entry) -> {
            if (hideOwn && entry.ownSound) {
                return;
            }
            result.add(new Caption(text, entry.direction, entry.ownSound, entry.opacity()));
        });
        return List.copyOf(result);
    }

    public void clear() {
        entries.clear();
    }

    private static final class Entry {
        private final Direction direction;
        private final boolean ownSound;
        private final long duration;
        private long age;

        private Entry(final Direction direction, final boolean ownSound, final long duration) {
            this.direction = direction;
            this.ownSound = ownSound;
            this.duration = duration;
        }

        private float opacity() {
            final double fade = duration * (double) FADE_SHARE;
            final double left = duration - age;
            if (left >= fade) {
                return 1.0F;
            }
            return (float) Math.clamp(left / fade, 0.0, 1.0);
        }
    }
}
