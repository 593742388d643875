/*
 * Maps accumulated play time to one frame of an atlas, and parses that atlas's size and frame list
 * from JSON. Each instance keeps its own elapsed seconds, while the parsed Metadata is passed into
 * every step.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class NativeUiAseprite {
    private float elapsed;

    /**
     * Adds delta seconds, then picks the frame covering the elapsed milliseconds modulo the total
     * duration. For durations 100 and 200 (total 300) at 0.45 s: 450 % 300 = 150, minus 100 leaves
     * 50, minus 200 goes negative, so the second frame. Null metadata returns null.
     */
    Frame advance(final Metadata metadata, final float delta) {
        if (metadata == null) return null;
        this.elapsed += delta;
        // A total of 0 happens only when there are no frames, since parse requires every duration
        // to be positive.
        if (metadata.duration == 0) return new Frame(0, 0, 0);
        float milliseconds = this.elapsed * 1000.0F;
        // Milliseconds outside int range become Integer.MIN_VALUE, whose remainder is never
        // positive, so the first frame is chosen.
        int time = milliseconds >= Integer.MAX_VALUE || milliseconds < Integer.MIN_VALUE
                ? Integer.MIN_VALUE
                : (int) milliseconds;
        int position = time % metadata.duration;
        for (Frame frame : metadata.frames) {
            position -= frame.duration;
            if (position < 0) return frame;
        }
        return new Frame(0, 0, 0);
    }

    record Frame(int x, int y, int duration) {
    }

    record Metadata(float width, float height, List<Frame> frames, int duration) {
        static Metadata parse(final JsonElement value) {
            if (value == null || value.isJsonNull()) return null;
            JsonObject object = value.getAsJsonObject();
            JsonArray size = object.getAsJsonArray("size");
            if (size.size() != 2) throw new IllegalArgumentException("Invalid native atlas size");
            float width = size.get(0).getAsFloat(), height = size.get(1).getAsFloat();
            if (!Float.isFinite(width) || !Float.isFinite(height)) {
                throw new IllegalArgumentException("Non-finite native atlas size");
            }
            var frames = new ArrayList<Frame>();
            // Sum of all frame durations: the loop length in milliseconds.
            int duration = 0;
            for (JsonElement item : object.getAsJsonArray("frames")) {
                JsonArray fields = item.getAsJsonArray();
                if (fields.size() != 3) throw new IllegalArgumentException("Invalid native atlas frame");
                Frame frame = new Frame(fields.get(0).getAsInt(), fields.get(1).getAsInt(), fields.get(2).getAsInt());
                if (frame.x < 0 || frame.y < 0 || frame.duration <= 0) {
                    throw new IllegalArgumentException("Invalid native atlas frame");
                }
                frames.add(frame);
                duration += frame.duration;
            }
            return new Metadata(width, height, List.copyOf(frames), duration);
        }
    }
}
