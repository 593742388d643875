/*
 * Adds Bedrock culling rules and lighting data to both CuboidFace and BakedQuad through the
 * BedrockBlockFace interface, so these values can travel from a parsed model face to its baked
 * quad. Both classes get the same two fields and accessors.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.bedrock.block.BedrockBlockFace;

import java.util.List;

import net.minecraft.client.resources.model.cuboid.CuboidFace;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.raphimc.viabedrock.api.model.CustomBlockCulling;
import net.raphimc.viabedrock.api.model.CustomBlockLighting;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin({CuboidFace.class, BakedQuad.class})
public abstract class MixinBlockFace implements BedrockBlockFace {

    // Starts as an empty list rather than null, so readers can call isEmpty without a null check.
    @Unique
    private List<CustomBlockCulling.Rule> viaFabricPlusBedrock$cullingRules = List.of();

    // Null means the face carries no lighting data.
    @Unique
    private CustomBlockLighting viaFabricPlusBedrock$lighting;

    @Override
    public List<CustomBlockCulling.Rule> viaFabricPlusBedrock$cullingRules() {
        return viaFabricPlusBedrock$cullingRules;
    }

    @Override
    public void viaFabricPlusBedrock$cullingRules(final List<CustomBlockCulling.Rule> rules) {
        // List.copyOf stores an immutable copy, so later changes to the caller's list do not reach
        // the face; it throws on a null list or null elements.
        viaFabricPlusBedrock$cullingRules = List.copyOf(rules);
    }

    @Override
    public CustomBlockLighting viaFabricPlusBedrock$lighting() {
        return viaFabricPlusBedrock$lighting;
    }

    @Override
    public void viaFabricPlusBedrock$lighting(final CustomBlockLighting lighting) {
        viaFabricPlusBedrock$lighting = lighting;
    }
}
