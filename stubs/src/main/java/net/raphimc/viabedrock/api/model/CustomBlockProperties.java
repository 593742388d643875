/*
 * Replacement of extended ViaBedrock's CustomBlockProperties, written from the mod's calls: a custom block's
 * collision/selection/camera boxes (block-local), random offset and occlusion, also read from resource pack JSON.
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
        boolean occluding
) {
    public CustomBlockProperties {
        collisionBoxes = List.copyOf(collisionBoxes);
        selectionBoxes = List.copyOf(selectionBoxes);
        cameraBoxes = List.copyOf(cameraBoxes);
    }

    /// The properties of a block the protocol defined directly: no random offset, the camera stops at its collision.
    public static CustomBlockProperties of(final CustomBlockVisual visual) {
        return new CustomBlockProperties(visual.collisionBoxes(), visual.selectionBoxes(), visual.collisionBoxes(), CustomBlockOffset.NONE, visual.occluding());
    }

    /// Reads {"<state id>": {"collision_boxes": [[minX, minY, minZ, maxX, maxY, maxZ], ...], "selection_boxes": [...],
    /// "camera_boxes": [...] (default: the collision boxes), "occluding": bool, "random_offset": {"x": {"min": f, "max": f}, ...}}}.
    public static Map<Integer, CustomBlockProperties> decode(final JsonElement json) {
        final Map<Integer, CustomBlockProperties> definitions = new HashMap<>();
        for (final Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            final JsonObject definition = entry.getValue().getAsJsonObject();
            final List<CustomBlockVisual.Box> collision = boxes(definition, "collision_boxes");
            definitions.put(Integer.parseInt(entry.getKey()), new CustomBlockProperties(
                    collision,
                    boxes(definition, "selection_boxes"),
                    definition.has("camera_boxes") ? boxes(definition, "camera_boxes") : collision,
                    definition.has("random_offset") ? offset(definition.getAsJsonObject("random_offset")) : CustomBlockOffset.NONE,
                    definition.has("occluding") && definition.get("occluding").getAsBoolean()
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

    private static CustomBlockOffset.Range range(final JsonObject json, final String axis) {
        if (!json.has(axis)) {
            return new CustomBlockOffset.Range(0.0F, 0.0F);
        }
        final JsonObject range = json.getAsJsonObject(axis);
        return new CustomBlockOffset.Range(range.get("min").getAsFloat(), range.get("max").getAsFloat());
    }
}
