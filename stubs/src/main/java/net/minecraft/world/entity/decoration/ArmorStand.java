/*
 * Stand-in for Minecraft's ArmorStand (plain stand-in of the host, see README): an armour stand; a marker stand has no
 * size and cannot be hit.
 */
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean marker;

    public ArmorStand(final EntityType<? extends ArmorStand> type, final Level level) {
        super(type, level);
    }

    public boolean isMarker() {
        return marker;
    }

    public void setMarker(final boolean marker) {
        this.marker = marker;
    }
}
