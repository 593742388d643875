/*
 * Alters name-tag submission when BedrockNameTagAnchors.enabled, given whether the target version
 * equals BEDROCK_LATEST, returns true. The whole-method wrapper runs first: it splits the
 * component into lines with BedrockNameTags.layout and runs the original submitNameTag once per
 * line, using that line's baseline. Inside each of those runs, the two operation wrappers apply:
 * one swaps the pose scale for a value from pixelScale, and the other centers x and picks the text
 * color. Each wrapper repeats the enabled check on its own. When the check is false, every call
 * passes through with its original arguments.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.render.BedrockNameTagAnchors;
import com.viaversion.viafabricplus.bedrock.render.BedrockNameTags;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollection;
import net.minecraft.client.renderer.feature.TextFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.BedrockProtocolVersion;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(SubmitNodeCollection.class)
public abstract class MixinBedrockNameTags {

    /**
     * Wraps the nameTag call inside submitNameTag. It uses the captured notSneaking method
     * argument, which is the same flag the outer wrapper passes on for every line.
     */
    @WrapOperation(method = "submitNameTag", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/SubmitNodeCollection;nameTag(Lorg/joml/Matrix4f;FFLnet/minecraft/util/FormattedCharSequence;IIILnet/minecraft/client/gui/Font$DisplayMode;)Lnet/minecraft/client/renderer/feature/TextFeatureRenderer$Submit;"))
    private TextFeatureRenderer.Submit submitNativeNamePart(
        Matrix4f pose,
        float x,
        float y,
        FormattedCharSequence text,
        int dropShadow,
        int color,
        int backgroundColor,
        Font.DisplayMode displayMode,
        Operation<TextFeatureRenderer.Submit> original,
        @Local(argsOnly = true) boolean notSneaking
    ) {
        // This is recomputed on every call rather than cached, so a change of target version
        // applies from the next name tag on.
        final boolean nativeAnchors = BedrockNameTagAnchors.enabled(
            ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST)
        );
        // Only x and the color change; y, shadow, background and display mode pass through.
        // foregroundColor is consulted even when nativeAnchors is false, so its result decides the
        // color in both modes.
        return original.call(
            pose,
            nativeAnchors ? BedrockNameTags.centerX(x) : x,
            y,
            text,
            dropShadow,
            BedrockNameTags.foregroundColor(nativeAnchors, notSneaking, displayMode, color),
            backgroundColor,
            displayMode
        );
    }

    /**
     * Wraps the PoseStack.scale call made inside submitNameTag.
     */
    @WrapOperation(method = "submitNameTag", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;scale(FFF)V"))
    private void scaleNativeName(PoseStack poseStack, float x, float y, float z, Operation<Void> original) {
        if (BedrockNameTagAnchors.enabled(ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST))) {
            // The incoming x, y and z factors are discarded. A single pixelScale(1f) value is used
            // for all three axes, with Y negated.
            final float scale = BedrockNameTags.pixelScale(1f);
            original.call(poseStack, scale, -scale, scale);
        } else {
            original.call(poseStack, x, y, z);
        }
    }

    /**
     * Wraps all of submitNameTag, so a single name tag can turn into several calls to the original
     * method.
     */
    @WrapMethod(method = "submitNameTag")
    private void renderServerNameLines(
        PoseStack poseStack,
        @Nullable Vec3 vehicleAttachment,
        int baseY,
        Component component,
        boolean notSneaking,
        int packedLight,
        CameraRenderState cameraState,
        Operation<Void> original
    ) {
        // When disabled, the original method runs exactly once with untouched arguments and no
        // layout is computed.
        if (!BedrockNameTagAnchors.enabled(ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST))) {
            original.call(poseStack, vehicleAttachment, baseY, component, notSneaking, packedLight, cameraState);
            return;
        }
        // Each Line carries its own baseline and text; an empty list means nothing is submitted at
        // all.
        final List<BedrockNameTags.Line> lines = BedrockNameTags.layout(component, baseY);
        // The attachment is lifted only when it is non-null and there are at least two lines; a
        // null attachment stays null. For example, three lines move it up by rowLift(3) on Y,
        // while X and Z are unchanged.
        final Vec3 attachment = vehicleAttachment == null || lines.size() <= 1
            ? vehicleAttachment
            : vehicleAttachment.add(0.0, BedrockNameTags.rowLift(lines.size()), 0.0);
        // Every line reuses the same lifted attachment and differs only in baseline and text, so
        // the inner scale and nameTag wrappers run once per line.
        for (final BedrockNameTags.Line line : lines) {
            original.call(poseStack, attachment, line.baseline(), line.text(), notSneaking, packedLight, cameraState);
        }
    }
}
