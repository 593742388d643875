/*
 * Writes a recorded physical input back into a client input, setting the key presses and a move
 * vector built from the recorded strafe and forward values.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalInput;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalStateAccess;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ClientInput.class)
public abstract class MixinClientInputPhysicsState implements PhysicalStateAccess.Input {

    @Shadow public Input keyPresses;
    @Shadow protected Vec2 moveVector;

    @Override
    public void restorePhysicalInput(final PhysicalInput input) {
        this.keyPresses = input.keys();
        // Vec2 takes x then y, so strafe becomes x and forward becomes y. For example, strafe 1
        // and forward 0 give (1, 0).
        this.moveVector = new Vec2(input.strafe(), input.forward());
    }
}
