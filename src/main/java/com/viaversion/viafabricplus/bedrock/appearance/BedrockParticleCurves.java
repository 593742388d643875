/*
 * Builds named float curves from a JSON object of particle curve definitions, then on apply
 * samples each one against a BedrockMolang environment and stores the result as a variable. The
 * stored name is the key with its variable. or v. prefix removed. read parses everything once into
 * immutable Curve objects: Simple for linear, bezier and catmull_rom node lists scaled by a
 * horizontal range, and Chain for bezier_chain nodes keyed by time, turned into cubic segments.
 * Both kinds share the static bezier helper. Curves live in a TreeMap, so apply visits them in
 * alphabetical order of variable name.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

final class BedrockParticleCurves {
    private final Map<String, Curve> curves;

    private BedrockParticleCurves(final Map<String, Curve> curves) { this.curves = Collections.unmodifiableMap(curves); }
    /**
     * Runtime failures from Gson accessors, float parsing or a missing field (for example no
     * "type" key, where get(...) returns null and getAsString then throws) are rewrapped, so
     * callers only handle IOException.
     */
    static BedrockParticleCurves read(final JsonElement value) throws IOException {
        try { return readDefinitions(value); } catch (final RuntimeException invalid) { throw new IOException("Invalid particle curves", invalid); }
    }
    private static BedrockParticleCurves readDefinitions(final JsonElement value) throws IOException {
        final Map<String, Curve> curves = new TreeMap<>();
        // A null value yields an empty set of curves; otherwise at most 128 entries are accepted.
        if (value != null) {
            if (!value.isJsonObject() || value.getAsJsonObject().size() > 128) throw new IOException("Invalid particle curves");
            for (final var entry : value.getAsJsonObject().entrySet()) {
                // Names are lowercased before matching, so "Variable.Foo" and "v.foo" both map to
                // "foo" and whichever comes second is rejected as a duplicate.
                final var name = entry.getKey().toLowerCase(Locale.ROOT);
                if (!name.matches("(?:variable|v)\\.[a-z_][a-z0-9_]*") || !entry.getValue().isJsonObject()) throw new IOException("Invalid particle curve variable");
                final var variable = name.substring(name.indexOf('.') + 1);
                if (curves.putIfAbsent(variable, readCurve(entry.getValue().getAsJsonObject())) != null) throw new IOException("Duplicate particle curve variable");
            }
        }
        return new BedrockParticleCurves(curves);
    }

    /**
     * A curve that returns null (a bezier_chain with fewer than two nodes) leaves its variable
     * untouched instead of setting it.
     */
    void apply(final BedrockMolang environment) { curves.forEach((name, curve) -> {
        final var value = curve.sample(environment);
        if (value != null) environment.variable(name, value);
    }); }

    private static Curve readCurve(final JsonObject value) throws IOException {
        final var type = value.get("type").getAsString();
        final var input = BedrockMolang.Program.parse(value.get("input"), 0F);
        if (type.equals("bezier_chain")) {
            final var nodes = value.getAsJsonObject("nodes");
            if (nodes == null || nodes.size() > 256) throw new IOException("Invalid Bezier chain nodes");
            final List<Node> points = new ArrayList<>();
            for (final var entry : nodes.entrySet()) {
                // Keys are times parsed as floats; a non-numeric key throws NumberFormatException,
                // which read turns into an IOException.
                final var time = Float.parseFloat(entry.getKey());
                if (!Float.isFinite(time) || !entry.getValue().isJsonObject()) throw new IOException("Invalid Bezier chain node");
                final var node = entry.getValue().getAsJsonObject();
                // Missing value and slope default to 0, and each side's value and slope default to
                // those, so a node has no jump unless left_ and right_ values are given
                // differently.
                final var center = number(node, "value", 0F);
                final var slope = number(node, "slope", 0F);
                points.add(new Node(time, number(node, "left_value", center), number(node, "right_value", center), number(node, "left_slope", slope), number(node, "right_slope", slope)));
            }
            // Nodes are sorted by time because the entry order of the JSON object is not relied
            // on; fewer than two nodes produce no segments.
            points.sort(Comparator.comparingDouble(Node::time));
            final List<Segment> segments = new ArrayList<>();
            for (var index = 1; index < points.size(); index++) {
                final var left = points.get(index - 1);
                final var right = points.get(index);
                // Inner control points sit one third of the span along the outgoing and incoming
                // slopes, turning Hermite slopes into cubic Bezier form: a node at time 0 with
                // right value 1 and right slope 2, followed by a node at time 3, gives leftControl
                // = 1 + 2 * 3 / 3 = 3.
                segments.add(new Segment(left.time, right.time, left.right, right.left, left.right + left.rightSlope * (right.time - left.time) / 3F, right.left - right.leftSlope * (right.time - left.time) / 3F));
            }
            return new Chain(input, List.copyOf(segments));
        }
        if (!List.of("linear", "bezier", "catmull_rom").contains(type)) throw new IOException("Unsupported particle curve type: " + type);
        final var nodes = value.get("nodes");
        // bezier needs exactly four node expressions; linear and catmull_rom accept any count up
        // to 256, and small counts are handled when sampling.
        if (nodes == null || !nodes.isJsonArray() || nodes.getAsJsonArray().size() > 256 || (type.equals("bezier") && nodes.getAsJsonArray().size() != 4)) throw new IOException("Invalid particle curve nodes");
        final List<BedrockMolang.Program> programs = new ArrayList<>();
        for (final var node : nodes.getAsJsonArray()) programs.add(BedrockMolang.Program.parse(node, 0F));
        return new Simple(type, input, BedrockMolang.Program.parse(value.get("horizontal_range"), 1F), List.copyOf(programs));
    }

    /**
     * Missing keys take the fallback; present keys must be finite JSON numbers.
     */
    private static float number(final JsonObject node, final String name, final float fallback) throws IOException {
        if (!node.has(name)) return fallback;
        final var value = node.get(name);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber() || !Float.isFinite(value.getAsFloat())) throw new IOException("Invalid Bezier chain value");
        return value.getAsFloat();
    }

    private interface Curve { Float sample(BedrockMolang environment); }
    private record Simple(String type, BedrockMolang.Program input, BedrockMolang.Program range, List<BedrockMolang.Program> nodes) implements Curve {
        @Override
        public Float sample(final BedrockMolang environment) {
            final var input = environment.evaluate(this.input, 0F);
            // The input is normalised by horizontal_range; a range below Math.ulp(1F), including
            // zero, is replaced by that value to avoid dividing by zero.
            final var time = input / Math.max(Math.ulp(1F), environment.evaluate(range, 1F));
            final var size = nodes.size();
            if (type.equals("bezier")) {
                final var last = node(3, environment);
                final var right = node(2, environment);
                final var left = node(1, environment);
                final var first = node(0, environment);
                // Outside [0, 1] the curve clamps to its end nodes; inside, nodes 1 and 2 act only
                // as control points.
                if (time <= 0F) return first;
                if (time >= 1F) return last;
                return bezier(time, first, left, right, last);
            }
            final var catmull = type.equals("catmull_rom");
            // Catmull-Rom uses the first and last nodes only as tangent guides, so it needs at
            // least four, and its output runs from node 1 to node size - 2.
            if (size == 0 || catmull && size < 4) return 0F;
            if (time <= 0F || size == 1) return node(catmull ? 1 : 0, environment);
            if (time >= 1F) return node(catmull ? size - 2 : size - 1, environment);
            // time lies strictly inside (0, 1) here, so the indexes stay in range: index + 1 <=
            // size - 1 for linear and index + 3 <= size - 1 for Catmull-Rom. Example: linear with
            // three nodes at time 0.75 gives scaled 1.5, index 1 and fraction 0.5, halfway between
            // node 1 and node 2.
            final var scaled = time * (size - (catmull ? 3 : 1));
            final var index = (int) Math.floor(scaled);
            final var fraction = scaled - index;
            if (!catmull) {
                final var right = node(index + 1, environment);
                final var left = node(index, environment);
                return left + fraction * (right - left);
            }
            final var a = node(index, environment);
            final var b = node(index + 1, environment);
            final var c = node(index + 2, environment);
            final var d = node(index + 3, environment);
            // Uniform Catmull-Rom in Horner form between b and c: fraction 0 gives b and fraction
            // 1 gives c.
            return b + fraction * 0.5F * (c - a + fraction * (2F * a - 5F * b + 4F * c - d + fraction * (3F * (b - c) + d - a)));
        }

        private float node(final int index, final BedrockMolang environment) { return environment.evaluate(nodes.get(index), 0F); }
    }

    private record Node(float time, float left, float right, float leftSlope, float rightSlope) {}
    private record Segment(float start, float end, float left, float right, float leftControl, float rightControl) {}
    private record Chain(BedrockMolang.Program input, List<Segment> segments) implements Curve {
        @Override
        public Float sample(final BedrockMolang environment) {
            if (segments.isEmpty()) return null;
            final var time = environment.evaluate(input, 0F);
            // Times before the first segment or after the last clamp to the outer values.
            if (time <= segments.getFirst().start) return segments.getFirst().left;
            if (time >= segments.getLast().end) return segments.getLast().right;
            for (final var segment : segments) {
                if (segment.start <= time && time <= segment.end) {
                    final var duration = segment.end - segment.start;
                    // A segment shorter than Math.ulp(1F), such as two nodes at the same time,
                    // returns its left value rather than dividing by a near-zero duration.
                    if (duration < Math.ulp(1F)) return segment.left;
                    final var fraction = (time - segment.start) / duration;
                    if (fraction <= 0F) return segment.left;
                    if (fraction >= 1F) return segment.right;
                    return bezier(fraction, segment.left, segment.leftControl, segment.rightControl, segment.right);
                }
            }
            // Segments are contiguous, so this is reached only when every comparison fails, for
            // example with a NaN time.
            return 0F;
        }
    }

    /**
     * Cubic Bernstein form with first and last as endpoints and left and right as control points;
     * at time 0.5 the weights are 1/8, 3/8, 3/8 and 1/8.
     */
    private static float bezier(final float time, final float first, final float left, final float right, final float last) {
        final var inverse = 1F - time;
        return inverse * inverse * inverse * first + 3F * inverse * inverse * time * left + 3F * inverse * time * time * right + time * time * time * last;
    }
}
