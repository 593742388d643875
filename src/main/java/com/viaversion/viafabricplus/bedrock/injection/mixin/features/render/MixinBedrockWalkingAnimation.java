/*
 * Gives every client player its own BedrockWalkingAnimation and feeds it movement data at the end
 * of each player tick.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.render.BedrockWalkingAnimation;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractClientPlayer.class)
public abstract class MixinBedrockWalkingAnimation implements BedrockWalkingAnimation.Provider {

    /**
     * Created together with each player object and never replaced, so its state lasts for that
     * player's lifetime.
     */
    @Unique
    private final BedrockWalkingAnimation bedrockWalkingAnimation = new BedrockWalkingAnimation();

    @Override
    public BedrockWalkingAnimation bedrockWalkingAnimation() {
        return bedrockWalkingAnimation;
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void walkingDistance(final CallbackInfo ci) {
        final AbstractClientPlayer player = (AbstractClientPlayer) (Object) this;
        // Uses the horizontal distance moved since the previous tick, cast to float before
        // subtracting. For example, x = 10.5 and xo = 10.2 give a dx of about 0.3. Vertical
        // movement is left out here.
        bedrockWalkingAnimation.tick((float) player.getX() - (float) player.xo, (float) player.getZ() - (float) player.zo);
        final Vec3 velocity = player.getDeltaMovement();
        // Called after tick, with the current velocity and the ground, swimming, alive and
        // passenger flags, so it sees this tick's distance already applied.
        bedrockWalkingAnimation.tickView(
            (float) velocity.x,
            (float) velocity.y,
            (float) velocity.z,
            player.onGround(),
            player.isSwimming(),
            player.isAlive(),
            player.isPassenger()
        );
    }
}
