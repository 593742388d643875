/*
 * Stand-in for Minecraft's AbstractBoat (plain stand-in of the host, see README): a vehicle steered by the living
 * entity riding first.
 */
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class AbstractBoat extends Entity {

    protected AbstractBoat(final EntityType<? extends AbstractBoat> type, final Level level) {
        super(type, level);
    }

    @Override
    public LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof LivingEntity living ? living : null;
    }
}
