/*
 * A bounding box kept with its capture position; at() shifts it by the corrected position minus
 * the captured one.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record PhysicalBoundingBox(AABB bounds, Vec3 position) {

    public AABB at(final Vec3 corrected) {
        return this.bounds.move(corrected.subtract(this.position));
    }

}
