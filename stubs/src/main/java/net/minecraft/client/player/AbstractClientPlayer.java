/*
 * Stand-in for Minecraft's AbstractClientPlayer (plain stand-in of the host, see README): a player in a client level,
 * drawn with the skin of its entry in the server's player list (the default skin of its profile when unlisted).
 */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.player.PlayerSkin;

public abstract class AbstractClientPlayer extends Player {

    protected AbstractClientPlayer(final ClientLevel level, final GameProfile profile) {
        super(level, profile);
    }

    public PlayerSkin getSkin() {
        final ClientPacketListener connection = Minecraft.getInstance() == null ? null : Minecraft.getInstance().getConnection();
        final PlayerInfo info = connection == null ? null : connection.getPlayerInfo(getUUID());
        return info == null ? PlayerInfo.defaultSkin(getGameProfile()) : info.getSkin();
    }
}
