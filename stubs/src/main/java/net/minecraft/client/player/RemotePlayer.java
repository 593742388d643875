/*
 * Stand-in for Minecraft's RemotePlayer (plain stand-in of the host, see README): another player in the client level,
 * moved by the server.
 */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;

public class RemotePlayer extends AbstractClientPlayer {
    public RemotePlayer(final ClientLevel level, final GameProfile profile) {
        super(level, profile);
    }
}
