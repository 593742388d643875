/*
 * Keeps the last smoothed position per waypoint id; each advance moves it toward the target by a
 * time-based fraction, and retain and clear drop ids.
 */
package com.viaversion.viafabricplus.bedrock.hud;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.phys.Vec3;

/**
 * Frame-rate-independent exponential smoothing of locator icon positions.
 */
final class LocatorBarMotion {
    private final Map<UUID, Vec3> positions = new HashMap<>();

    /**
     * A null or non-finite target forgets the id and returns null; the first finite target is
     * taken unchanged.
     */
    Vec3 advance(UUID id, Vec3 target, Vec3 observer, float elapsedSeconds) {
        if (target == null || !Double.isFinite(target.x) || !Double.isFinite(target.y)
                || !Double.isFinite(target.z)) {
            positions.remove(id);
            return null;
        }
        Vec3 previous = positions.get(id);
        Vec3 smoothed;
        if (previous == null) {
            smoothed = target;
        } else {
            // Nearby targets follow quickly; the rate drops as the target gets farther away.
            double distanceFactor = Math.clamp((target.distanceToSqr(observer) - 256D) / 3840D, 0D, 1D);
            // The rate runs from 20 per second within 16 blocks (distance squared 256) down to 2
            // per second at 64 blocks (4096). For example, rate 20 over 0.05 s gives alpha 1 −
            // e^−1, about 0.63.
            double targetRate = 20D - distanceFactor * (20D - 120D / 60D);
            double alpha = 1D - Math.exp(-targetRate * Math.max(0F, elapsedSeconds));
            smoothed = previous.lerp(target, alpha);
        }
        positions.put(id, smoothed);
        return smoothed;
    }

    void retain(Set<UUID> ids) {
        positions.keySet().retainAll(ids);
    }

    void clear() {
        positions.clear();
    }
}
