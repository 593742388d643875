/*
 * Stand-in for Minecraft's EquipmentSlot (plain stand-in of the host, see README).
 */
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY, SADDLE;

    /// The slot's name: its constant in lower case.
    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
