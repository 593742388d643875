/*
 * Reads two optional keys, viabedrock_culling and viabedrock_lighting, from a model face JSON
 * object and stores the parsed results on the CuboidFace that the deserializer returned. It runs
 * at RETURN, so the face already exists; an absent key leaves that face's default in place.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.viaversion.viafabricplus.bedrock.block.BedrockBlockFace;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.lang.reflect.Type;

import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.raphimc.viabedrock.api.model.CustomBlockCulling;
import net.raphimc.viabedrock.api.model.CustomBlockLighting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.resources.model.cuboid.CuboidFace$Deserializer")
public abstract class MixinBlockFaceDeserializer {

    @Inject(method = "deserialize(Lcom/google/gson/JsonElement;Ljava/lang/reflect/Type;Lcom/google/gson/JsonDeserializationContext;)Lnet/minecraft/client/resources/model/cuboid/CuboidFace;", at = @At("RETURN"))
    private void readNativeFace(final JsonElement json, final Type type, final JsonDeserializationContext context, final CallbackInfoReturnable<CuboidFace> cir) {
        final JsonElement culling = json.getAsJsonObject().get("viabedrock_culling");
        // The element is turned back into text and parsed again with the ViaVersion-bundled Gson
        // JsonParser, because CustomBlockCulling and CustomBlockLighting take that library's
        // element types rather than com.google.gson ones.
        if (culling != null) {
            ((BedrockBlockFace) cir.getReturnValue()).viaFabricPlusBedrock$cullingRules(CustomBlockCulling.rules(JsonParser.parseString(culling.toString())));
        }

        final JsonElement lighting = json.getAsJsonObject().get("viabedrock_lighting");
        // Lighting is read as a JSON object, while the culling value is passed on as any element.
        if (lighting != null) {
            ((BedrockBlockFace) cir.getReturnValue()).viaFabricPlusBedrock$lighting(CustomBlockLighting.fromJson(JsonParser.parseString(lighting.toString()).getAsJsonObject()));
        }
    }
}
