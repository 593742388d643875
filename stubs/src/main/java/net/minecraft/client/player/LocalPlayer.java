/*
 * Stand-in for Minecraft's LocalPlayer (plain stand-in of the host, see README): the client's own player.
 */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public ClientInput input = new ClientInput();

    public LocalPlayer(final ClientLevel level, final GameProfile profile) {
        super(level, profile);
    }
}
