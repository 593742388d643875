/*
 * Stand-in for Minecraft's AbstractHorse (plain stand-in of the host, see README): a mount steered by the player
 * riding first.
 */
package net.minecraft.world.entity.animal.equine;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class AbstractHorse extends AgeableMob {
    private static final EntityDataAccessor<Byte> DATA_ID_FLAGS = SynchedEntityData.defineId();

    protected AbstractHorse(final EntityType<? extends AbstractHorse> type, final Level level) {
        super(type, level);
        entityData.define(DATA_ID_FLAGS, (byte) 0);
    }

    /**
     * No saddle check here; Minecraft steers only saddled horses.
     */
    @Override
    public LivingEntity getControllingPassenger() {
        return getFirstPassenger() instanceof Player player ? player : null;
    }
}
