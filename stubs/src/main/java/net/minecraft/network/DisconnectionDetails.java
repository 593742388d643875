/*
 * Stand-in for Minecraft's DisconnectionDetails (plain stand-in of the host, see README).
 */
package net.minecraft.network;

import net.minecraft.network.chat.Component;

/**
 * Only a reason here; Minecraft's record also holds an optional report and bug link.
 */
public record DisconnectionDetails(Component reason) {
}
