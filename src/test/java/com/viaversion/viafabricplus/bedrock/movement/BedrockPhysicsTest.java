/*
 * Checks the Bedrock movement helpers, some on fixed boxes and some on a joined client. It covers
 * collision against a full block with a contact epsilon, whether standing or crouching fits below
 * a ceiling, whether the player can fall from its spot, and climbing speeds before movement and
 * after gravity.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.TestClient;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import org.junit.jupiter.api.Test;

/// The Bedrock movement rules the movement mixins apply to the local player.
class BedrockPhysicsTest {

    @Test
    void boxesStopAtContactsWithinTheEpsilon() {
        final AABB player = new AABB(0.2, 1.5, 0.2, 0.8, 3.3, 0.8);
        // The box's bottom is 0.5 above the block's top at y 1.0, so a move of -1.0 is cut to
        // -0.5.
        assertEquals(-0.5, BedrockCollisionContacts.collide(Shapes.block(), Direction.Axis.Y, player, -1.0), 1.0E-9);
        // Already touching the floor within the epsilon: no move, never pushed back out
        final AABB resting = new AABB(0.2, 1.000001, 0.2, 0.8, 2.8, 0.8);
        assertEquals(0.0, BedrockCollisionContacts.collide(Shapes.block(), Direction.Axis.Y, resting, -1.0));
        // Beside the block: faces that only touch do not block
        final AABB beside = new AABB(1.0, 0.0, 0.2, 1.6, 1.8, 0.8);
        assertEquals(-1.0, BedrockCollisionContacts.collide(Shapes.block(), Direction.Axis.Y, beside, -1.0));
        // Moving 0.000001 toward the face the box touches at x 1.0 returns 0.0, so a touching face
        // does block movement along its own axis.
        assertEquals(0.0, BedrockCollisionContacts.collide(Shapes.block(), Direction.Axis.X, beside, -0.000001));
    }

    @Test
    void postureAndEdgesFollowTheRoomAroundThePlayer() {
        final Minecraft client = TestClient.joinBedrock();
        client.level.setBlock(new BlockPos(0, 65, 0), Blocks.STONE.defaultBlockState(), 3);
        client.player.setPos(0.5, 63.4, 0.5);
        // A ceiling 1.6 blocks above the feet: sneaking fits, standing does not
        assertFalse(BedrockPlayerPosture.fits(client.player, Pose.STANDING));
        assertTrue(BedrockPlayerPosture.fits(client.player, Pose.CROUCHING));
        assertFalse(BedrockPlayerPosture.space(client.player).standing());

        // The floor stone spans y 62 to 63, so at y 63.0 the feet rest on it. The box spans x 0.2
        // to 0.8, over that single block only.
        client.level.setBlock(new BlockPos(0, 62, 0), Blocks.STONE.defaultBlockState(), 3);
        client.player.setPos(0.5, 63.0, 0.5);
        // With the first two arguments at zero the answer is false. With the first at 1.0 it is
        // true, while the floor stone covers only x 0 to 1.
        assertFalse(BedrockCollisionContacts.canFallAtLeast(client.player, 0.0, 0.0, 0.6));
        assertTrue(BedrockCollisionContacts.canFallAtLeast(client.player, 1.0, 0.0, 0.6));
    }

    @Test
    void climbingClimbsHoldsAndCapsTheDescent() {
        // By flag: the first flag gives 0.2 upward, neither flag limits -0.5 to -0.15, and the
        // second flag alone gives 0.0.
        assertEquals(0.2, BedrockClimbingPhysics.beforeMovement(-0.5, true, false));
        assertEquals(-0.15, BedrockClimbingPhysics.beforeMovement(-0.5, false, false));
        assertEquals(0.0, BedrockClimbingPhysics.beforeMovement(-0.5, false, true));
        // After gravity, the flag replaces -0.08 with 0.2; without the flag the value is
        // unchanged.
        assertEquals(0.2, BedrockClimbingPhysics.afterGravity(-0.08, true));
        assertEquals(-0.08, BedrockClimbingPhysics.afterGravity(-0.08, false));
    }
}
