/*
 * Stand-in for Minecraft's FeatureFlagSet (plain stand-in of the host, see README): the host has no feature flags, so
 * there is the one empty set.
 */
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    private static final FeatureFlagSet EMPTY = new FeatureFlagSet();

    private FeatureFlagSet() {
    }

    public static FeatureFlagSet of() {
        return EMPTY;
    }
}
