/*
 * Two hooks: one takes left and forward input impulses, the other a motion vector and a friction
 * value.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import net.minecraft.world.phys.Vec3;

public interface IBedrockFlightMotion {

    void viaFabricPlusBedrock$prepareFlightInput(float leftImpulse, float forwardImpulse);

    void viaFabricPlusBedrock$captureFlightMotion(Vec3 delta, float friction);
}
