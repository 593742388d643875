/*
 * Stand-in for Minecraft's Shulker (plain stand-in of the host, see README): a shulker, attached to a block face,
 * its lid opened by a peek amount (0 closed, 1 open) that the client eases towards the target by 0.05 a tick.
 */
package net.minecraft.world.entity.monster;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Shulker extends LivingEntity {
    private Direction attachFace = Direction.DOWN;
    private float peekTarget;
    private float currentPeekAmount;
    private float currentPeekAmountO;

    public Shulker(final EntityType<? extends Shulker> type, final Level level) {
        super(type, level);
    }

    public Direction getAttachFace() {
        return attachFace;
    }

    public void setAttachFace(final Direction attachFace) {
        this.attachFace = attachFace;
    }

    /// The peek the server set, in hundredths (0-100).
    public void setRawPeekAmount(final int peek) {
        // Clamped to 0-100 here; Minecraft stores it unclamped, cast to a byte.
        peekTarget = Math.clamp(peek, 0, 100) / 100.0F;
    }

    public float getClientPeekAmount(final float partialTick) {
        return currentPeekAmountO + (currentPeekAmount - currentPeekAmountO) * partialTick;
    }

    @Override
    public void tick() {
        super.tick();
        currentPeekAmountO = currentPeekAmount;
        currentPeekAmount += Math.clamp(peekTarget - currentPeekAmount, -0.05F, 0.05F);
    }
}
