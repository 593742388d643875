/*
 * A model cube made from float origin and size, one inflate value for all axes, a mirror flag and
 * a chosen set of visible faces, with its texture offset fixed at 0, 0. Its compile writes each
 * polygon's vertices transformed by the pose's position matrix and each face normal transformed by
 * the pose's normal transform.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.Direction;

import org.joml.Vector3f;

final class BedrockModelCube extends ModelPart.Cube {
    BedrockModelCube(float x, float y, float z,
                     float sizeX, float sizeY, float sizeZ,
                     float inflate,
                     boolean mirror, float textureWidth, float textureHeight,
                     Set<Direction> visibleFaces
    ) {
        super(0, 0, x, y, z, sizeX, sizeY, sizeZ, inflate, inflate, inflate, mirror, textureWidth, textureHeight, visibleFaces);
    }

    @Override
    public void compile(PoseStack.Pose pose, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
        // One scratch vector is reused; the normal is copied into locals first because the
        // position transform overwrites it.
        var scratch = new Vector3f();
        for (var polygon : this.polygons) {
            pose.transformNormal(polygon.normal(), scratch);
            var normalX = scratch.x();
            var normalY = scratch.y();
            var normalZ = scratch.z();
            for (var vertex : polygon.vertices()) {
                pose.pose().transformPosition(vertex.worldX(), vertex.worldY(), vertex.worldZ(), scratch);
                // Every vertex of a polygon gets that polygon's single transformed normal together
                // with the caller's color, overlay and light.
                vertexConsumer.addVertex(scratch.x(), scratch.y(), scratch.z(), color, vertex.u(), vertex.v(), packedOverlay, packedLight, normalX, normalY, normalZ);
            }
        }
    }
}
