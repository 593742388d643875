/*
 * Replacement of extended ViaBedrock's CustomBlockCulling, written from the mod's calls: the culling of custom block
 * faces. A face's rules (from the block model's "viabedrock_culling" key: [{"direction": "north", "condition":
 * "same_block" | "same_block_permutation" | "same_culling_layer" | "default", "cull_against_full_and_opaque": bool}])
 * and each block state's culling definition (from the resource pack's JSON {"<state id>": {"identifier": ...,
 * "permutation": ..., "culling_layer": ..., "faces": ["up", ...], "slices": {"up": [[minU, minV, maxU, maxV], ...]}}}):
 * the faces its geometry fills at the block's boundary and the areas it fills there (a listed face without slices is
 * filled whole). A slice's u, v are the two world axes other than the face's axis, lower axis first, in block units, so
 * opposite faces of neighbours share them.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class CustomBlockCulling {
    private static final List<Area> WHOLE_FACE = List.of(new Area(0.0F, 0.0F, 1.0F, 1.0F));

    private CustomBlockCulling() {
    }

    public static Map<Integer, Definition> decode(final JsonElement json) {
        final Map<Integer, Definition> definitions = new HashMap<>();
        for (final Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            final JsonObject definition = entry.getValue().getAsJsonObject();
            final Set<Direction> directions = EnumSet.noneOf(Direction.class);
            if (definition.has("faces")) {
                for (final JsonElement face : definition.getAsJsonArray("faces")) {
                    final Direction direction = Direction.named(face.getAsString());
                    if (direction != null) {
                        directions.add(direction);
                    }
                }
            }
            final Map<Direction, List<Area>> slices = new EnumMap<>(Direction.class);
            final JsonObject sliceJson = definition.has("slices") ? definition.getAsJsonObject("slices") : new JsonObject();
            for (final Direction direction : directions) {
                final JsonArray areas = sliceJson.getAsJsonArray(direction.name().toLowerCase(Locale.ROOT));
                if (areas == null) {
                    slices.put(direction, WHOLE_FACE);
                    continue;
                }
                final List<Area> face = new ArrayList<>();
                for (final JsonElement area : areas) {
                    final JsonArray corners = area.getAsJsonArray();
                    face.add(new Area(corners.get(0).getAsFloat(), corners.get(1).getAsFloat(),
                            corners.get(2).getAsFloat(), corners.get(3).getAsFloat()));
                }
                slices.put(direction, face);
            }
            definitions.put(Integer.parseInt(entry.getKey()), new Definition(
                    text(definition, "identifier"), text(definition, "permutation"), text(definition, "culling_layer"),
                    directions, slices));
        }
        return Map.copyOf(definitions);
    }

    /// A face's culling rules, from one rule object or an array of them; rules naming no known direction are skipped.
    public static List<Rule> rules(final JsonElement json) {
        final List<Rule> rules = new ArrayList<>();
        final List<JsonElement> elements = new ArrayList<>();
        if (json.isJsonArray()) {
            json.getAsJsonArray().forEach(elements::add);
        } else {
            elements.add(json);
        }
        for (final JsonElement element : elements) {
            final JsonObject rule = element.getAsJsonObject();
            final Direction direction = rule.has("direction") ? Direction.named(rule.get("direction").getAsString()) : null;
            if (direction == null) {
                continue;
            }
            Condition condition = Condition.DEFAULT;
            if (rule.has("condition")) {
                try {
                    condition = Condition.valueOf(rule.get("condition").getAsString().toUpperCase(Locale.ROOT));
                } catch (final IllegalArgumentException unknown) {
                    condition = Condition.DEFAULT;
                }
            }
            rules.add(new Rule(direction, condition,
                    rule.has("cull_against_full_and_opaque") && rule.get("cull_against_full_and_opaque").getAsBoolean()));
        }
        return List.copyOf(rules);
    }

    /// Whether the covering areas together hold every point of the covered areas (empty covered areas: true).
    public static boolean covers(final List<Area> covered, final List<Area> covering) {
        final TreeSet<Float> us = new TreeSet<>();
        final TreeSet<Float> vs = new TreeSet<>();
        for (final Area area : covered) {
            us.add(area.minU());
            us.add(area.maxU());
            vs.add(area.minV());
            vs.add(area.maxV());
        }
        for (final Area area : covering) {
            us.add(area.minU());
            us.add(area.maxU());
            vs.add(area.minV());
            vs.add(area.maxV());
        }
        final Float[] u = us.toArray(Float[]::new);
        final Float[] v = vs.toArray(Float[]::new);
        // Every cell of the grid of all edges lies wholly inside or outside each area
        for (int i = 0; i + 1 < u.length; i++) {
            for (int j = 0; j + 1 < v.length; j++) {
                final float cellU = (u[i] + u[i + 1]) / 2.0F;
                final float cellV = (v[j] + v[j + 1]) / 2.0F;
                if (inside(covered, cellU, cellV) && !inside(covering, cellU, cellV)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean inside(final List<Area> areas, final float u, final float v) {
        for (final Area area : areas) {
            if (u > area.minU() && u < area.maxU() && v > area.minV() && v < area.maxV()) {
                return true;
            }
        }
        return false;
    }

    private static String text(final JsonObject object, final String key) {
        return object.has(key) && object.get(key).isJsonPrimitive() ? object.get(key).getAsString() : "";
    }

    /// The six faces in Minecraft's order, with their axis (0 x, 1 y, 2 z) and side.
    public enum Direction {
        DOWN(1, false), UP(1, true), NORTH(2, false), SOUTH(2, true), WEST(0, false), EAST(0, true);

        private final int axis;
        private final boolean positive;

        Direction(final int axis, final boolean positive) {
            this.axis = axis;
            this.positive = positive;
        }

        public int axis() {
            return axis;
        }

        public boolean positive() {
            return positive;
        }

        /// The unit step along the axis, towards this face.
        public int offset(final int onAxis) {
            return onAxis != axis ? 0 : positive ? 1 : -1;
        }

        public Direction opposite() {
            return switch (this) {
                case DOWN -> UP;
                case UP -> DOWN;
                case NORTH -> SOUTH;
                case SOUTH -> NORTH;
                case WEST -> EAST;
                case EAST -> WEST;
            };
        }

        static Direction named(final String name) {
            try {
                return valueOf(name.toUpperCase(Locale.ROOT));
            } catch (final IllegalArgumentException unknown) {
                return null;
            }
        }
    }

    /// When a face with a rule is hidden by the neighbour in the rule's direction.
    public enum Condition {
        /// The neighbour's face towards it covers this block's face.
        DEFAULT,
        /// The neighbour is the same block.
        SAME_BLOCK,
        /// The neighbour is the same block permutation.
        SAME_BLOCK_PERMUTATION,
        /// The neighbour is in the same (defined) culling layer.
        SAME_CULLING_LAYER
    }

    public record Rule(Direction direction, Condition condition, boolean cullAgainstFullAndOpaque) {
    }

    /// A rectangle on a face, in block units.
    public record Area(float minU, float minV, float maxU, float maxV) {
    }

    /// A block state's identity for the conditions and the faces it fills.
    public record Definition(String identifier, String permutation, String layer, Set<Direction> directions,
                             Map<Direction, List<Area>> slices) {
        public Definition {
            directions = directions.isEmpty() ? Set.of() : Set.copyOf(EnumSet.copyOf(directions));
            final Map<Direction, List<Area>> copy = new EnumMap<>(Direction.class);
            slices.forEach((direction, areas) -> copy.put(direction, List.copyOf(areas)));
            slices = Map.copyOf(copy);
        }

        /// The areas the block fills on that face (empty: none).
        public List<Area> slice(final Direction direction) {
            return slices.getOrDefault(direction, List.of());
        }
    }
}
