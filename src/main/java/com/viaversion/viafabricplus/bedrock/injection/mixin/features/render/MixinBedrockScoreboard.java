/*
 * Lets BedrockScoreboardRenderer take over the sidebar. It receives the client, its font, the
 * objective and vanilla's own score ordering. When it returns true, vanilla's sidebar is
 * cancelled; when it returns false, vanilla draws the sidebar as usual.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.hud.BedrockScoreboardRenderer;

import java.util.Comparator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// A sidebar whose title is a Bedrock scoreboard image is drawn as that image.
@Mixin(Hud.class)
public abstract class MixinBedrockScoreboard {

    /**
     * Vanilla's comparator for sidebar rows is shadowed here, so the Bedrock renderer can order
     * entries the same way vanilla does.
     */
    @Shadow
    @Final
    private static Comparator<PlayerScoreEntry> SCORE_DISPLAY_ORDER;

    @Inject(method = "displayScoreboardSidebar", at = @At("HEAD"), cancellable = true)
    private void bedrockSidebar(final GuiGraphicsExtractor graphics, final Objective objective, final CallbackInfo ci) {
        final Minecraft minecraft = Minecraft.getInstance();
        // This cancels only when the renderer reports that it drew the sidebar itself.
        if (BedrockScoreboardRenderer.render(minecraft, graphics, minecraft.font, objective, SCORE_DISPLAY_ORDER)) ci.cancel();
    }
}
