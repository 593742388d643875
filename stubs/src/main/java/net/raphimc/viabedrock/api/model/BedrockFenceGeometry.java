/*
 * Replacement of extended ViaBedrock's BedrockFenceGeometry, written from the mod's calls: the boxes of a Bedrock fence
 * from its connections (north, east, south, west), in world space for the block at x, y, z. Plain computation: a post
 * of 4/16 by 4/16 in the middle and a bar of the same width to each connected side; collision is 1.5 blocks high,
 * the outline and the camera's box are 1 block high and span the post and every connected bar.
 */
package net.raphimc.viabedrock.api.model;

import java.util.ArrayList;
import java.util.List;

public record BedrockFenceGeometry(boolean north, boolean east, boolean south, boolean west) {
    private static final float POST_MIN = 0.375F;
    private static final float POST_MAX = 0.625F;
    private static final float COLLISION_HEIGHT = 1.5F;
    private static final float OUTLINE_HEIGHT = 1.0F;

    /// The post and each connected bar, as high as an entity cannot step over.
    public List<Box> collisionBoxes(final int x, final int y, final int z) {
        final List<Box> boxes = new ArrayList<>(5);
        boxes.add(new Box(POST_MIN, 0.0F, POST_MIN, POST_MAX, COLLISION_HEIGHT, POST_MAX).at(x, y, z));
        if (north) {
            boxes.add(new Box(POST_MIN, 0.0F, 0.0F, POST_MAX, COLLISION_HEIGHT, POST_MIN).at(x, y, z));
        }
        if (east) {
            boxes.add(new Box(POST_MAX, 0.0F, POST_MIN, 1.0F, COLLISION_HEIGHT, POST_MAX).at(x, y, z));
        }
        if (south) {
            boxes.add(new Box(POST_MIN, 0.0F, POST_MAX, POST_MAX, COLLISION_HEIGHT, 1.0F).at(x, y, z));
        }
        if (west) {
            boxes.add(new Box(0.0F, 0.0F, POST_MIN, POST_MIN, COLLISION_HEIGHT, POST_MAX).at(x, y, z));
        }
        return List.copyOf(boxes);
    }

    /// One box around the post and the connected bars.
    public Box outline(final int x, final int y, final int z) {
        return span(OUTLINE_HEIGHT).at(x, y, z);
    }

    /// The box the camera stops at: as the outline.
    public Box cameraCollision(final int x, final int y, final int z) {
        return span(OUTLINE_HEIGHT).at(x, y, z);
    }

    private Box span(final float height) {
        return new Box(west ? 0.0F : POST_MIN, 0.0F, north ? 0.0F : POST_MIN,
                east ? 1.0F : POST_MAX, height, south ? 1.0F : POST_MAX);
    }

    public record Box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        Box at(final int x, final int y, final int z) {
            return new Box(minX + x, minY + y, minZ + z, maxX + x, maxY + y, maxZ + z);
        }
    }
}
