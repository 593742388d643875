/*
 * Stand-in for Minecraft's ResolvableProfile (plain stand-in of the host, see README): a profile named on an item
 * (a player head): the part of it known (id and name) and the skin parts it overrides.
 */
package net.minecraft.world.item.component;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.player.PlayerSkin;

public record ResolvableProfile(GameProfile partialProfile, PlayerSkin.Patch skinPatch) {
}
