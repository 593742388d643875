/*
 * Replacement of extended ViaBedrock's CustomBlockProperties, written from the mod's calls: a custom block's
 * collision/selection/camera boxes (block-local), random offset, occlusion, light emission and light dampening (0-15),
 * also read from resource pack JSON.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public record CustomBlockProperties(
        List<CustomBlockVisual.Box> collisionBoxes,
        List<CustomBlockVisual.Box> selectionBoxes,
        List<CustomBlockVisual.Box> cameraBoxes,
        CustomBlockOffset randomOffset,
        boolean occluding,
        int lightEmission,
        int lightDampening
) {
    public CustomBlockProperties {
        collisionBoxes = List.copyOf(collisionBoxes);
        selectionBoxes = List.copyOf(selectionBoxes);
        cameraBoxes = List.copyOf(cameraBoxes);
        lightEmission = Math.clamp(lightEmission, 0, 15);
        lightDampening = Math.clamp(lightDampening, 0, 15);
    }

    /// Properties without own light: no emission, an occluding block dampens all light, another none.
    public CustomBlockProperties(final List<CustomBlockVisual.Box> collisionBoxes, final List<CustomBlockVisual.Box> selectionBoxes,
                                 final List<CustomBlockVisual.Box> cameraBoxes, final CustomBlockOffset randomOffset, final boolean occluding) {
        this(collisionBoxes, selectionBoxes, cameraBoxes, randomOffset, occluding, 0, occluding ? 15 : 0);
    }

    /// The properties of a block the protocol defined directly: no random offset, the camera stops at its collision.
    public static CustomBlockProperties of(final CustomBlockVisual visual) {
        return new CustomBlockProperties(visual.collisionBoxes(), visual.selectionBoxes(), visual.collisionBoxes(), CustomBlockOffset.NONE, visual.occluding());
    }

    /// Reads {"<state id>": {"collision_boxes": [[minX, minY, minZ, maxX, maxY, maxZ], ...], "selection_boxes": [...],
    /// "camera_boxes": [...] (default: the collision boxes), "occluding": bool, "random_offset": {"x": {"min": f, "max": f,
    /// "steps": n (default 16)}, ...}, "light_emission": 0-15 (default 0), "light_dampening": 0-15 (default 15 when
    /// occluding, else 0)}}.
    public static Map<Integer, CustomBlockProperties> decode(final JsonElement json) {
        final Map<Integer, CustomBlockProperties> definitions = new HashMap<>();
        for (final Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            final JsonObject definition = entry.getValue().getAsJsonObject();
            final List<CustomBlockVisual.Box> collision = boxes(definition, "collision_boxes");
            final boolean occluding = definition.has("occluding") && definition.get("occluding").getAsBoolean();
            definitions.put(Integer.parseInt(entry.getKey()), new CustomBlockProperties(
                    collision,
                    boxes(definition, "selection_boxes"),
                    definition.has("camera_boxes") ? boxes(definition, "camera_boxes") : collision,
                    definition.has("random_offset") ? offset(definition.getAsJsonObject("random_offset")) : CustomBlockOffset.NONE,
                    occluding,
                    definition.has("light_emission") ? definition.get("light_emission").getAsInt() : 0,
                    definition.has("light_dampening") ? definition.get("light_dampening").getAsInt() : occluding ? 15 : 0
            ));
        }
        return Map.copyOf(definitions);
    }

    /// The collision boxes moved to the block at x, y, z and its random offset there (world space).
    public List<CustomBlockVisual.Box> collisionBoxesAt(final int x, final int y, final int z) {
        return at(collisionBoxes, x, y, z);
    }

    public List<CustomBlockVisual.Box> selectionBoxesAt(final int x, final int y, final int z) {
        return at(selectionBoxes, x, y, z);
    }

    public List<CustomBlockVisual.Box> cameraBoxesAt(final int x, final int y, final int z) {
        return at(cameraBoxes, x, y, z);
    }

    private List<CustomBlockVisual.Box> at(final List<CustomBlockVisual.Box> boxes, final int x, final int y, final int z) {
        final CustomBlockOffset.Offset offset = randomOffset.at(x, y, z);
        final double dx = x + offset.x();
        final double dy = y + offset.y();
        final double dz = z + offset.z();
        return boxes.stream().map(box -> new CustomBlockVisual.Box(
                box.minX() + dx, box.minY() + dy, box.minZ() + dz, box.maxX() + dx, box.maxY() + dy, box.maxZ() + dz
        )).toList();
    }

    private static List<CustomBlockVisual.Box> boxes(final JsonObject definition, final String key) {
        final List<CustomBlockVisual.Box> boxes = new ArrayList<>();
        if (definition.has(key)) {
            for (final JsonElement element : definition.getAsJsonArray(key)) {
                final JsonArray box = element.getAsJsonArray();
                boxes.add(new CustomBlockVisual.Box(
                        box.get(0).getAsDouble(), box.get(1).getAsDouble(), box.get(2).getAsDouble(),
                        box.get(3).getAsDouble(), box.get(4).getAsDouble(), box.get(5).getAsDouble()
                ));
            }
        }
        return boxes;
    }

    private static CustomBlockOffset offset(final JsonObject json) {
        return new CustomBlockOffset(range(json, "x"), range(json, "y"), range(json, "z"));
    }

    private static CustomBlockOffset.Axis range(final JsonObject json, final String axis) {
        if (!json.has(axis)) {
            return CustomBlockOffset.ZERO;
        }
        final JsonObject range = json.getAsJsonObject(axis);
        return new CustomBlockOffset.Axis(range.get("min").getAsFloat(), range.get("max").getAsFloat(),
                range.has("steps") ? range.get("steps").getAsInt() : 16);
    }
}
