/*
 * Lets BedrockBlockModelBounds supply the position vector for a key of a block model element while
 * the model JSON is read, ahead of the vanilla getPosition.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.block.BedrockBlockModelBounds;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "net.minecraft.client.resources.model.cuboid.CuboidModelElement$Deserializer")
public abstract class MixinBlockModelElementDeserializer {

    @Inject(method = "getPosition", at = @At("HEAD"), cancellable = true)
    private static void readNativePosition(final JsonObject object, final String key, final CallbackInfoReturnable<Vector3f> cir) {
        final Vector3f position = BedrockBlockModelBounds.position(object, key);
        // A null result means BedrockBlockModelBounds has no position for this key, so the vanilla
        // parsing runs instead.
        if (position != null) {
            cir.setReturnValue(position);
        }
    }
}
