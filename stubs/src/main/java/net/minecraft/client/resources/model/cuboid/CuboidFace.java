/*
 * Stand-in for Minecraft's CuboidFace (plain stand-in of the host, see README): one face of a model element: the side
 * it is culled against (null: never culled), its tint index (-1: none), its texture variable and its texture
 * rectangle in pixels (null: from the element's bounds). Read from a model's JSON by its deserializer.
 */
package net.minecraft.client.resources.model.cuboid;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Locale;

import net.minecraft.core.Direction;

public class CuboidFace {
    private final Direction cullForDirection;
    private final int tintIndex;
    private final String texture;
    private final float[] uvs;

    public CuboidFace(final Direction cullForDirection, final int tintIndex, final String texture, final float[] uvs) {
        this.cullForDirection = cullForDirection;
        this.tintIndex = tintIndex;
        this.texture = texture;
        this.uvs = uvs == null ? null : uvs.clone();
    }

    public Direction cullForDirection() {
        return cullForDirection;
    }

    public int tintIndex() {
        return tintIndex;
    }

    public String texture() {
        return texture;
    }

    public float[] uvs() {
        return uvs == null ? null : uvs.clone();
    }

    public static class Deserializer implements JsonDeserializer<CuboidFace> {
        @Override
        public CuboidFace deserialize(final JsonElement json, final Type type, final JsonDeserializationContext context) {
            final JsonObject object = json.getAsJsonObject();
            final Direction cull = object.has("cullface")
                    ? Direction.valueOf(object.get("cullface").getAsString().toUpperCase(Locale.ROOT)) : null;
            final int tint = object.has("tintindex") ? object.get("tintindex").getAsInt() : -1;
            if (!object.has("texture")) {
                throw new JsonParseException("Missing texture of a model face");
            }
            float[] uvs = null;
            if (object.has("uv")) {
                final JsonArray array = object.getAsJsonArray("uv");
                if (array.size() != 4) {
                    throw new JsonParseException("Expected 4 uv values, found: " + array.size());
                }
                uvs = new float[4];
                for (int i = 0; i < 4; i++) {
                    uvs[i] = array.get(i).getAsFloat();
                }
            }
            // A face's "rotation" key is ignored here; Minecraft reads it and turns the texture
            // rectangle by it.
            return new CuboidFace(cull, tint, object.get("texture").getAsString(), uvs);
        }
    }
}
