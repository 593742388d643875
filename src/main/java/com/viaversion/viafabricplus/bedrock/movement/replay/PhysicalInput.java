/*
 * Records the key state and the 2D move vector of a client input, with x as strafe and y as
 * forward, and writes them back through PhysicalStateAccess.Input.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.entity.player.Input;

public record PhysicalInput(Input keys, float strafe, float forward) {
    public static PhysicalInput capture(final ClientInput input) {
        return new PhysicalInput(
            input.keyPresses, input.getMoveVector().x, input.getMoveVector().y
        );
    }

    /**
     * The ClientInput at runtime must implement PhysicalStateAccess.Input, or the cast throws.
     */
    public void restore(final ClientInput input) {
        ((PhysicalStateAccess.Input) input).restorePhysicalInput(this);
    }
}
