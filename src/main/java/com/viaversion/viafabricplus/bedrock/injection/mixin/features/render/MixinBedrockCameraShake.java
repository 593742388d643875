/*
 * Lets a server-driven pose and shake override the camera after it aligns with its entity each
 * frame. At the head, BedrockCameraPosition.beginFrame receives the partial tick. At the tail, the
 * vanilla pose is packed into a CameraPose and passed to BedrockCameraPosition.frame; a non-null
 * result replaces rotation, position and the detached flag. BedrockCameraShake then advances its
 * timeline every frame, and only when shaking is enabled adds rotational and positional offsets on
 * top of whichever pose is now current.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraShake;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.CameraPose;
import net.raphimc.viabedrock.api.model.CameraPositionState;
import net.raphimc.viabedrock.api.model.CameraShakeState;
import net.raphimc.viabedrock.api.model.CameraShakeTimeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class MixinBedrockCameraShake {

    @Shadow private float xRot;
    @Shadow private float yRot;
    @Shadow private Vec3 position;
    @Shadow private boolean detached;
    @Shadow private float fov;

    @Shadow
    protected abstract void setRotation(float yaw, float pitch);

    @Shadow
    protected abstract void setPosition(Vec3 pos);

    @Inject(method = "alignWithEntity", at = @At("HEAD"))
    private void prepareServerPose(final float partialTick, final CallbackInfo ci) {
        BedrockCameraPosition.beginFrame(partialTick);
    }

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void applyServerShake(
            final float partialTick,
            final CallbackInfo ci
    ) {
        // The mode comes from getCameraType, itself routed through
        // BedrockCameraPosition.perspective. FIRST_PERSON and THIRD_PERSON_FRONT map to their
        // CameraPositionState.Mode ordinals, and any other type maps to THIRD_PERSON.
        final var normal = CameraPose.fromDegrees(
                new CameraPose.Vector((float) this.position.x, (float) this.position.y, (float) this.position.z),
                this.xRot, this.yRot, this.fov,
                Minecraft.getInstance().options.getCameraType() == CameraType.FIRST_PERSON ? CameraPositionState.Mode.FIRST_PERSON.ordinal()
                        : Minecraft.getInstance().options.getCameraType() == CameraType.THIRD_PERSON_FRONT
                        ? CameraPositionState.Mode.THIRD_PERSON_FRONT.ordinal()
                        : CameraPositionState.Mode.THIRD_PERSON.ordinal()
        );
        final var pose = BedrockCameraPosition.frame(normal);
        if (pose != null) {
            final var angles = pose.orientation().angles();
            // Dividing by DEG_TO_RAD turns the radian angles into degrees, with yaw = 180 - y and
            // pitch = -x. For example, a y of pi/2 gives yaw 90, and an x of 0.5 gives a pitch of
            // about -28.6.
            this.setRotation(
                    180F - angles.y() / Mth.DEG_TO_RAD,
                    -angles.x() / Mth.DEG_TO_RAD
            );
            this.setPosition(new Vec3(pose.position().x(), pose.position().y(), pose.position().z()));
            // True for BOOM, FREE, THIRD_PERSON and THIRD_PERSON_FRONT; false for any other mode,
            // such as FIRST_PERSON.
            this.detached = pose.renderingMode() == CameraPositionState.Mode.BOOM.ordinal()
                    || pose.renderingMode() == CameraPositionState.Mode.FREE.ordinal()
                    || pose.renderingMode() == CameraPositionState.Mode.THIRD_PERSON.ordinal()
                    || pose.renderingMode() == CameraPositionState.Mode.THIRD_PERSON_FRONT.ordinal();
        }
        // Advancing before the enabled check keeps the timeline moving even while shaking is off.
        final var timeline = BedrockCameraShake.advance();
        if (!BedrockCameraShake.enabled()) {
            return;
        }
        final var state = timeline.snapshot();

        // Reads yRot and xRot after any server pose was applied, so the shake stacks on that pose;
        // offset(1) drives rotation and offset(0) drives position.
        if (state.rotational() > 0F) {
            final var rotation = timeline.offset(1);
            // The rotation offset is in radians; for example, 0.01 becomes about 0.57 degrees,
            // with y added to yaw and x to pitch.
            final float degrees = 180F / (float) Math.PI;
            this.setRotation(
                    this.yRot + rotation.y() * degrees,
                    this.xRot + rotation.x() * degrees
            );
        }

        if (state.positional() > 0F) {
            final var position = timeline.offset(0);
            // The positional offset is added in world units to the current position, whether that
            // is vanilla's or the server's.
            this.setPosition(this.position.add(position.x(), position.y(), position.z()));
        }
    }
}
