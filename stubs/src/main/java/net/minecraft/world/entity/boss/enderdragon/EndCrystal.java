/*
 * Stand-in for Minecraft's EndCrystal (plain stand-in of the host, see README): an end crystal, with the block its beam
 * points at (null: none) and whether it shows its bedrock base.
 */
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    private BlockPos beamTarget;
    private boolean showBottom = true;

    public EndCrystal(final EntityType<? extends EndCrystal> type, final Level level) {
        super(type, level);
    }

    public BlockPos getBeamTarget() {
        return beamTarget;
    }

    public void setBeamTarget(final BlockPos beamTarget) {
        this.beamTarget = beamTarget;
    }

    public boolean showsBottom() {
        return showBottom;
    }

    public void setShowBottom(final boolean showBottom) {
        this.showBottom = showBottom;
    }
}
