/*
 * Stand-in for Minecraft's AbstractClientPlayer (plain stand-in of the host, see README): a player in a client level.
 */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {

    protected AbstractClientPlayer(final ClientLevel level, final GameProfile profile) {
        super(level, profile);
    }
}
