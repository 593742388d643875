/*
 * Rewrites the event id of each client level event before the event is handled, using
 * BedrockMiningAudio.localEvent. That method is told whether the connection is Bedrock and whether
 * the local player caused the event.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.sound;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockMiningAudio;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ClientLevel.class)
public abstract class MixinBedrockMiningAudio {

    /**
     * Only the first int parameter, the event id, is replaced. The remaining arguments are
     * captured only to decide the rewrite, and a null source never counts as the local player.
     */
    @ModifyVariable(method = "levelEvent", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private int avoidDoubleBreakSound(final int event, final Entity source, final int type, final BlockPos pos, final int data) {
        // The server plays the local player's break sound itself on Bedrock
        return BedrockMiningAudio.localEvent(event, BedrockInputPermissions.isBedrockConnection(), source != null && source == Minecraft.getInstance().player);
    }
}
