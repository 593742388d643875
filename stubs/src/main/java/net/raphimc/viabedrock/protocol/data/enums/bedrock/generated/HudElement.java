/*
 * Replacement of extended ViaBedrock's generated HudElement, written from the mod's calls: the Bedrock HUD elements
 * a server can hide that the mod checks.
 */
package net.raphimc.viabedrock.protocol.data.enums.bedrock.generated;

public enum HudElement {
    CROSSHAIR,
    HOTBAR,
    HEALTH,
    ARMOR,
    HUNGER,
    AIR_BUBBLES,
    HORSE_HEALTH,
    STATUS_EFFECTS,
    ITEM_TEXT_POPUP,
    PROGRESS_BAR
}
