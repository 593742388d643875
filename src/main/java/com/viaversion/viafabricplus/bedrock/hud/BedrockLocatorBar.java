/*
 * Draws a locator bar from waypoint snapshots. accept hands each snapshot to the client thread. It
 * is stored only if its connection is still the live one and no clear ran in between, which is
 * checked by a generation captured before the hand-off. Each frame, icons resolves a world
 * position per waypoint, smooths it through the motion tracker, and projects its offset from the
 * player's eyes onto the bar. It then draws the icon with textures from the image cache. clear
 * resets the session, image cache, motion tracker and frame timer together.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.util.Util;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.raphimc.viabedrock.api.model.LocatorBarSnapshot;
import net.raphimc.viabedrock.api.model.LocatorBarWaypoint;
import net.raphimc.viabedrock.protocol.model.Position3f;

/**
 * Native Bedrock locator bar drawn from the waypoint snapshots sent for the current connection.
 */
public final class BedrockLocatorBar {
    private static final LocatorBarSession SESSION = new LocatorBarSession();
    private static final LocatorBarImages IMAGES = new LocatorBarImages();
    private static final LocatorBarMotion MOTION = new LocatorBarMotion();
    private static final int WIDTH = 182;
    private static final int HEIGHT = 5;
    /**
     * Fixed time reference for the arrow bob animation, taken when the class is initialised.
     */
    private static final long ANIMATION_START = Util.getNanos();
    /**
     * Nanosecond time of the previous icons call; 0 means no frame yet, so the first frame after
     * startup or clear gets zero elapsed time.
     */
    private static long previousFrame;

    private BedrockLocatorBar() {
    }

    public static void accept(Connection connection, LocatorBarSnapshot snapshot) {
        // Read before queuing, so a clear that runs before the task makes the session reject this
        // stale snapshot.
        long generation = SESSION.generation();
        Minecraft.getInstance().execute(() -> {
            ClientPacketListener listener = Minecraft.getInstance().getConnection();
            if (connection.isConnected() && listener != null && listener.getConnection() == connection) {
                SESSION.accept(generation, snapshot);
                // Drops smoothed positions of waypoints absent from the new snapshot, so a
                // returning waypoint starts at its target instead of an old point.
                MOTION.retain(snapshot.waypoints().keySet());
            }
        });
    }

    public static boolean active() {
        return SESSION.snapshot() != null;
    }

    public static boolean hasWaypoints(boolean javaWaypoints) {
        // While a snapshot is active it alone decides; otherwise the caller's Java waypoint flag
        // passes through.
        return active() ? !SESSION.snapshot().waypoints().isEmpty() : javaWaypoints;
    }

    public static void background(GuiGraphicsExtractor graphics) {
        IMAGES.background(graphics, graphics.guiWidth() / 2F - WIDTH / 2F, graphics.guiHeight() - 30, WIDTH, HEIGHT);
    }

    public static void icons(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        LocatorBarSnapshot snapshot = SESSION.snapshot();
        Minecraft minecraft = Minecraft.getInstance();
        if (snapshot == null || minecraft.level == null || minecraft.player == null) {
            return;
        }
        Camera camera = minecraft.gameRenderer.mainCamera();
        if (!camera.isInitialized()) {
            return;
        }
        Vec3 observer = minecraft.player.getEyePosition(delta.getGameTimeDeltaPartialTick(!minecraft.player.isRemoved()));
        long now = Util.getNanos();
        float elapsedSeconds = previousFrame == 0L ? 0F : (now - previousFrame) / 1_000_000_000F;
        previousFrame = now;
        // Over each 0.7-second cycle the offset is 0.5 for the first 0.45 seconds and 1.5 for the
        // rest. For example, 1.0 s after start is 0.3 into the cycle, giving 0.5.
        float arrowOffset = (now - ANIMATION_START) / 1_000_000_000F % 0.7F > 0.45F ? 1.5F : 0.5F;
        ArrayList<Icon> icons = new ArrayList<>();
        for (Map.Entry<UUID, LocatorBarWaypoint> entry : snapshot.waypoints().entrySet()) {
            // A null position here makes the motion tracker forget the id and return null, so the
            // waypoint gets no icon.
            Vec3 target = position(entry.getValue(), delta);
            Vec3 position = MOTION.advance(entry.getKey(), target, observer, elapsedSeconds);
            if (position != null) {
                // Sort distance uses the raw target, not the smoothed position.
                icons.add(new Icon(entry.getValue(), position, target.distanceToSqr(observer)));
            }
        }
        // Farthest icon first, so nearer icons are drawn on top.
        icons.sort(Comparator.comparingDouble(Icon::distanceSquared).reversed());
        for (Icon icon : icons) {
            LocatorBarWaypoint waypoint = icon.waypoint();
            // Invisible, textureless or non-finite-sized waypoints are still smoothed above but
            // not drawn.
            if (!waypoint.visible() || waypoint.texture().isEmpty()
                    || !Float.isFinite(waypoint.size().width()) || !Float.isFinite(waypoint.size().height())) {
                continue;
            }
            Vec3 target = icon.position();
            float width = LocatorBarProjection.iconExtent(waypoint.size().width());
            float height = LocatorBarProjection.iconExtent(waypoint.size().height());
            if (!Float.isFinite(width) || !Float.isFinite(height)) {
                continue;
            }
            // The direction is relative to the eyes; a null result means the target is 60 degrees
            // or more off the camera yaw, and the icon is skipped.
            LocatorBarProjection.Placement projection = LocatorBarProjection.project(
                    target.x - observer.x, target.y - observer.y, target.z - observer.z,
                    camera.yRot(), camera.xRot(), WIDTH, HEIGHT, width, camera.getFov()
            );
            if (projection == null) {
                continue;
            }
            // Centred on the screen middle; y is 27.5 above the bottom, the vertical centre of the
            // 5-pixel bar drawn 30 above it.
            float x = graphics.guiWidth() / 2F + projection.offset();
            float y = graphics.guiHeight() - 27.5F;
            LocatorBarImages.Image image = IMAGES.image(waypoint.texture());
            if (image == null) {
                continue;
            }
            image.draw(graphics, x - width / 2F, y - height / 2F, width, height, waypoint.color());
            if (projection.arrow() != 0) {
                LocatorBarImages.Image arrow = IMAGES.image(projection.arrow() > 0
                        ? "textures/ui/locator_arrow_up" : "textures/ui/locator_arrow_down");
                if (arrow != null) {
                    // The up arrow sits above the icon centre and the down arrow below, each
                    // pushed out by the bob offset; the -2 centres the 4-pixel-tall arrow.
                    float arrowY = y + (projection.arrow() > 0 ? -HEIGHT - arrowOffset : HEIGHT + arrowOffset) - 2F;
                    arrow.draw(graphics, x - 3.5F, arrowY, 7F, 4F, -1);
                }
            }
        }
    }

    /**
     * A waypoint with client position authority follows the loaded entity's interpolated position.
     * Otherwise it uses the sent position, or null when none was sent.
     */
    private static Vec3 position(LocatorBarWaypoint waypoint, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        if (waypoint.clientPositionAuthority() && waypoint.actorUniqueId() != null) {
            UUID id = BedrockActorState.uuidByUniqueId(waypoint.actorUniqueId());
            Entity entity = id == null ? null : minecraft.level.getEntity(id);
            if (entity != null) {
                return entity.getPosition(delta.getGameTimeDeltaPartialTick(!entity.isRemoved()));
            }
        }
        if (waypoint.position() == null) {
            return null;
        }
        Position3f position = waypoint.position().position();
        return new Vec3(position.x(), position.y(), position.z());
    }

    /**
     * Also bumps the session generation, so snapshots already queued by accept are discarded.
     */
    public static void clear() {
        SESSION.clear();
        IMAGES.clear();
        MOTION.clear();
        previousFrame = 0L;
    }

    private record Icon(LocatorBarWaypoint waypoint, Vec3 position, double distanceSquared) {
    }
}
