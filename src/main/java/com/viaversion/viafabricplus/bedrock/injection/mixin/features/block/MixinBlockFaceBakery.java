/*
 * Carries Bedrock culling rules and lighting from a model CuboidFace onto the BakedQuad that
 * FaceBakery.bakeQuad produces for it. After the original method returns, the face's extra data is
 * read through BedrockBlockFace; when either value is present, a new quad is built from the
 * returned quad's positions, packed UVs, direction and material info, tagged with the data, and
 * returned in its place. Faces without data keep the original quad. The face values come from the
 * deserializer mixin that reads them from the model JSON.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.block.BedrockBlockFace;

import java.util.List;

import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.minecraft.client.resources.model.cuboid.CuboidRotation;
import net.minecraft.client.resources.model.cuboid.FaceBakery;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.raphimc.viabedrock.api.model.CustomBlockCulling;
import net.raphimc.viabedrock.api.model.CustomBlockLighting;

import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(FaceBakery.class)
public abstract class MixinBlockFaceBakery {

    @Inject(method = "bakeQuad(Lnet/minecraft/client/resources/model/ModelBaker;Lorg/joml/Vector3fc;Lorg/joml/Vector3fc;Lnet/minecraft/client/resources/model/cuboid/CuboidFace;Lnet/minecraft/client/resources/model/sprite/Material$Baked;Lnet/minecraft/core/Direction;Lnet/minecraft/client/renderer/block/dispatch/ModelState;Lnet/minecraft/client/resources/model/cuboid/CuboidRotation;Lnet/minecraft/core/Direction;I)Lnet/minecraft/client/resources/model/geometry/BakedQuad;", at = @At("RETURN"), cancellable = true)
    private static void retainNativeFace(final ModelBaker modelBaker, final Vector3fc from, final Vector3fc to, final CuboidFace face, final Material.Baked material, final Direction orientation, final ModelState transform, final CuboidRotation rotation, final Direction lightOrientation, final int rotatedLightOrientation, final CallbackInfoReturnable<BakedQuad> cir) {
        // The cast holds because the face mixin makes every CuboidFace implement BedrockBlockFace;
        // the rules default to an empty list.
        final List<CustomBlockCulling.Rule> cullingRules = ((BedrockBlockFace) face).viaFabricPlusBedrock$cullingRules();
        final CustomBlockLighting lighting = ((BedrockBlockFace) face).viaFabricPlusBedrock$lighting();
        // No rules and no lighting means a plain face, so the original quad is returned without
        // building a second one.
        if (cullingRules.isEmpty() && lighting == null) {
            return;
        }

        final BakedQuad original = cir.getReturnValue();
        // Every component of the original quad is copied into the new one, so geometry, UVs,
        // direction and material info stay the same and only the attached Bedrock data differs.
        final BakedQuad retainedQuad = new BakedQuad(original.position0(), original.position1(), original.position2(), original.position3(), original.packedUV0(), original.packedUV1(), original.packedUV2(), original.packedUV3(), original.direction(), original.materialInfo());
        ((BedrockBlockFace) retainedQuad).viaFabricPlusBedrock$cullingRules(cullingRules);
        ((BedrockBlockFace) retainedQuad).viaFabricPlusBedrock$lighting(lighting);
        // Replacing the return value works because the injection is declared cancellable.
        cir.setReturnValue(retainedQuad);
    }
}
