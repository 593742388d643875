/*
 * Animates items moving between inventory slots. update() compares two equal-sized snapshots,
 * pairs each slot's lost count with gained counts of the same item elsewhere, and records a flight
 * between their screen anchors. frames() returns interpolated positions with a quintic ease-out,
 * and flights older than 0.3 s are dropped on each call.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

final class NativeInventoryFlights {

    private final List<Flight> flights = new ArrayList<>();

    void update(final List<ItemStack> before, final List<ItemStack> after, final Map<Integer, Anchor> anchors, final long now) {
        if (before.size() != after.size()) throw new IllegalArgumentException("Inventory flight snapshot sizes differ");
        final var lost = new int[before.size()];
        final var gained = new int[after.size()];
        for (int i = 0; i < lost.length; i++) {
            final var old = before.get(i);
            final var current = after.get(i);
            // Matching stacks keep their common count; for example, 10 stone becoming 4 stone
            // gives retained 4, lost 6 and gained 0, while different items lose and gain their
            // full counts.
            final int retained = same(old, current) ? Math.min(old.getCount(), current.getCount()) : 0;
            lost[i] = old.getCount() - retained;
            gained[i] = current.getCount() - retained;
        }
        this.expire(now);
        for (int source = 0; source < lost.length; source++) {
            // Pairing is greedy in slot order, matching each source's loss against destinations
            // from index 0 until the loss is used up.
            for (int destination = 0; lost[source] > 0 && destination < gained.length; destination++) {
                if (gained[destination] <= 0 || !same(before.get(source), after.get(destination))) continue;
                final int count = Math.min(lost[source], gained[destination]);
                lost[source] -= count;
                gained[destination] -= count;
                final var origin = anchors.get(source);
                final var target = anchors.get(destination);
                // Counts are used up even when an anchor is missing or the 128-flight cap is
                // reached, so later pairings stay correct without animating this one.
                if (origin == null || target == null || this.flights.size() >= 128) continue;
                final float distance = (float) Math.hypot(target.x - origin.x, target.y - origin.y);
                // Allows 0.3 s per 230 units of distance, clamped to 0.15 to 0.3 s; for example,
                // 115 units gives 0.15 s and 460 units gives 0.3 s.
                final float duration = Math.clamp(distance / 230.0F * 0.3F, 0.15F, 0.3F);
                this.flights.add(new Flight(before.get(source).copy(), origin, target, now, duration));
            }
        }
    }

    private static boolean same(final ItemStack left, final ItemStack right) {
        return !left.isEmpty() && !right.isEmpty() && ItemStack.isSameItemSameComponents(left, right);
    }

    private void expire(final long now) {
        // Converts nanoseconds to seconds; the 0.3 s cutoff equals the longest possible duration,
        // so no flight is cut short.
        this.flights.removeIf(flight -> (now - flight.start) / 1_000_000_000.0F > 0.3F);
    }

    List<Frame> frames(final long now) {
        this.expire(now);
        return this.flights.stream().map(flight -> {
            final float t = Math.clamp((now - flight.start) / 1_000_000_000.0F / flight.duration, 0.0F, 1.0F);
            final float d = t - 1.0F;
            // Ease-out: 1 + (t - 1)^5 runs from 0 at t = 0 to 1 at t = 1; at t = 0.5, d^5 =
            // -0.03125, so eased is 0.96875.
            final float eased = 1.0F + d * d * d * d * d;
            return new Frame(
                    flight.stack,
                    blend(flight.origin.x, flight.destination.x, eased),
                    blend(flight.origin.y, flight.destination.y, eased),
                    blend(flight.origin.scale, flight.destination.scale, eased)
            );
        }).toList();
    }

    private static float blend(final float from, final float to, final float t) {
        return from + (to - from) * t;
    }

    record Anchor(float x, float y, float scale) {}

    record Frame(ItemStack stack, float x, float y, float scale) {}

    private record Flight(ItemStack stack, Anchor origin, Anchor destination, long start, float duration) {}

}
