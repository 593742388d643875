/*
 * Replaces the render offset of offset block types with a Bedrock offset while the target version
 * is BEDROCK_LATEST, and keeps the Java offset otherwise. It hooks Properties.offsetType after it
 * has stored its offset function, wraps that stored function, and checks the target version on
 * every evaluation rather than once when the properties are built.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.block;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.block.BedrockBlockOffsets;

import net.minecraft.world.level.block.BambooStalkBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.raphimc.viabedrock.api.BedrockProtocolVersion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.Properties.class)
public abstract class MixinBlockBehaviour_Properties {

    @Shadow private BlockBehaviour.OffsetFunction offsetFunction;

    @Inject(method = "offsetType", at = @At("RETURN"))
    private void fixBlockOffsets(final BlockBehaviour.OffsetType offsetType, final CallbackInfoReturnable<BlockBehaviour.Properties> cir) {
        // NONE leaves the stored function untouched, so blocks without an offset never reach
        // BedrockBlockOffsets.
        if (offsetType == BlockBehaviour.OffsetType.NONE) {
            return;
        }

        // Wrap the Java offset so it is only replaced while connected to Bedrock
        final BlockBehaviour.OffsetFunction javaOffset = this.offsetFunction;
        this.offsetFunction = (state, pos) -> {
            // Checked per call because the wrapper is created once with the block properties while
            // the target version can change between connections.
            if (!ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST)) {
                return javaOffset.evaluate(state, pos);
            }

            final boolean bamboo = state.getBlock() instanceof BambooStalkBlock;
            // shortForm is true only for bamboo at AGE 1; every block that is not bamboo passes
            // false for both flags.
            final boolean shortForm = bamboo && state.getValue(BambooStalkBlock.AGE) == 1;
            return BedrockBlockOffsets.offset(pos, offsetType, bamboo, shortForm);
        };
    }
}
