/*
 * Replacement of extended ViaBedrock's BedrockMappingData, written from the mod's calls: the Java item ids by item
 * identifier, taken from the items the host's item registry holds, and the skin packs the translator carries: the
 * vanilla pack (DataValues.VANILLA_SKIN_PACK_KEY) whose geometry.json holds the standard humanoid geometries
 * "geometry.humanoid.custom" (4 pixel wide arms) and "geometry.humanoid.customSlim" (3 pixel wide arms), laid out on
 * the 64x64 skin: bones root, waist, body, head, hat, jacket, arms, sleeves, legs and pants.
 */
package net.raphimc.viabedrock.protocol.data;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.raphimc.viabedrock.api.resourcepack.ResourcePack;
import net.raphimc.viabedrock.api.resourcepack.content.InMemoryContent;

public final class BedrockMappingData {
    private Map<String, Integer> javaItems;
    private Map<String, ResourcePack> skinPacks;

    /// The skin packs by key.
    public synchronized Map<String, ResourcePack> getBedrockSkinPacks() {
        if (skinPacks == null) {
            final JsonObject document = new JsonObject();
            document.addProperty("format_version", "1.12.0");
            final JsonArray geometries = new JsonArray();
            geometries.add(humanoid("geometry.humanoid.custom", false));
            geometries.add(humanoid("geometry.humanoid.customSlim", true));
            document.add("minecraft:geometry", geometries);
            // The vanilla pack holds only this generated geometry.json, with the two standard
            // humanoid geometries; it has no skin textures or other pack files, unlike ViaBedrock,
            // which loads its vanilla skin pack from files it bundles.
            skinPacks = Map.of(DataValues.VANILLA_SKIN_PACK_KEY, new ResourcePack(new InMemoryContent(
                    Map.of("geometry.json", document.toString().getBytes(StandardCharsets.UTF_8)))));
        }
        return skinPacks;
    }

    private static JsonObject humanoid(final String identifier, final boolean slim) {
        final float armWidth = slim ? 3.0F : 4.0F;
        final float armPivotY = slim ? 21.5F : 22.0F;
        final JsonArray bones = new JsonArray();
        bones.add(bone("root", null, new float[]{0, 0, 0}, null, null, null, 0));
        bones.add(bone("waist", "root", new float[]{0, 12, 0}, null, null, null, 0));
        bones.add(bone("body", "waist", new float[]{0, 24, 0}, new float[]{-4, 12, -2}, new float[]{8, 12, 4}, new float[]{16, 16}, 0));
        bones.add(bone("head", "body", new float[]{0, 24, 0}, new float[]{-4, 24, -4}, new float[]{8, 8, 8}, new float[]{0, 0}, 0));
        bones.add(bone("hat", "head", new float[]{0, 24, 0}, new float[]{-4, 24, -4}, new float[]{8, 8, 8}, new float[]{32, 0}, 0.5F));
        bones.add(bone("jacket", "body", new float[]{0, 24, 0}, new float[]{-4, 12, -2}, new float[]{8, 12, 4}, new float[]{16, 32}, 0.25F));
        final float[] rightArm = {-4 - armWidth, 12, -2};
        final float[] leftArm = {4, 12, -2};
        final float[] armSize = {armWidth, 12, 4};
        bones.add(bone("rightArm", "body", new float[]{-5, armPivotY, 0}, rightArm, armSize, new float[]{40, 16}, 0));
        bones.add(bone("rightSleeve", "rightArm", new float[]{-5, armPivotY, 0}, rightArm, armSize, new float[]{40, 32}, 0.25F));
        bones.add(bone("leftArm", "body", new float[]{5, armPivotY, 0}, leftArm, armSize, new float[]{32, 48}, 0));
        bones.add(bone("leftSleeve", "leftArm", new float[]{5, armPivotY, 0}, leftArm, armSize, new float[]{48, 48}, 0.25F));
        final float[] legSize = {4, 12, 4};
        bones.add(bone("rightLeg", "root", new float[]{-1.9F, 12, 0}, new float[]{-3.9F, 0, -2}, legSize, new float[]{0, 16}, 0));
        bones.add(bone("rightPants", "rightLeg", new float[]{-1.9F, 12, 0}, new float[]{-3.9F, 0, -2}, legSize, new float[]{0, 32}, 0.25F));
        bones.add(bone("leftLeg", "root", new float[]{1.9F, 12, 0}, new float[]{-0.1F, 0, -2}, legSize, new float[]{16, 48}, 0));
        bones.add(bone("leftPants", "leftLeg", new float[]{1.9F, 12, 0}, new float[]{-0.1F, 0, -2}, legSize, new float[]{0, 48}, 0.25F));
        final JsonObject description = new JsonObject();
        description.addProperty("identifier", identifier);
        description.addProperty("texture_width", 64);
        description.addProperty("texture_height", 64);
        final JsonObject geometry = new JsonObject();
        geometry.add("description", description);
        geometry.add("bones", bones);
        return geometry;
    }

    // A bone with one box-uv cube (none when origin is null)
    private static JsonObject bone(final String name, final String parent, final float[] pivot, final float[] origin,
                                   final float[] size, final float[] uv, final float inflate) {
        final JsonObject bone = new JsonObject();
        bone.addProperty("name", name);
        if (parent != null) {
            bone.addProperty("parent", parent);
        }
        bone.add("pivot", array(pivot));
        if (origin != null) {
            final JsonObject cube = new JsonObject();
            cube.add("origin", array(origin));
            cube.add("size", array(size));
            cube.add("uv", array(uv));
            if (inflate != 0.0F) {
                cube.addProperty("inflate", inflate);
            }
            final JsonArray cubes = new JsonArray();
            cubes.add(cube);
            bone.add("cubes", cubes);
        }
        return bone;
    }

    private static JsonArray array(final float[] values) {
        final JsonArray array = new JsonArray();
        for (final float value : values) {
            array.add(value);
        }
        return array;
    }

    /// Java item identifier (e.g. "minecraft:bucket") to Java item id.
    public synchronized Map<String, Integer> getJavaItems() {
        // Built here from the running game's item registry; ViaBedrock itself runs without the
        // game's classes and takes these ids from its own mapping data, so ids and coverage follow
        // the host game rather than ViaBedrock's files.
        if (javaItems == null) {
            final Map<String, Integer> items = new LinkedHashMap<>();
            for (final Item item : BuiltInRegistries.ITEM) {
                items.put(BuiltInRegistries.ITEM.getKey(item).toString(), BuiltInRegistries.ITEM.getId(item));
            }
            javaItems = Collections.unmodifiableMap(items);
        }
        return javaItems;
    }
}
