/*
 * Stand-in for Minecraft's Attribute (plain stand-in of the host, see README): a ranged attribute with its default.
 */
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;
    private final boolean syncable;

    public Attribute(final double defaultValue, final double minValue, final double maxValue, final boolean syncable) {
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.syncable = syncable;
    }

    public double getDefaultValue() {
        return defaultValue;
    }

    public boolean isClientSyncable() {
        return syncable;
    }

    public double sanitizeValue(final double value) {
        return Double.isNaN(value) ? minValue : Math.clamp(value, minValue, maxValue);
    }
}
