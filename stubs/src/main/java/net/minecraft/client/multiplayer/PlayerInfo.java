/*
 * Stand-in for Minecraft's PlayerInfo (plain stand-in of the host, see README): a player in the server's list, by
 * profile, with the skin it is drawn with: until a skin is set, the default skin its id picks (wide or slim).
 */
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;

public class PlayerInfo {
    private final GameProfile profile;
    private PlayerSkin skin;

    public PlayerInfo(final GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }

    public PlayerSkin getSkin() {
        return skin == null ? defaultSkin(profile) : skin;
    }

    /// The skin the profile's textures give (as the profile service would answer).
    public void setSkin(final PlayerSkin skin) {
        this.skin = skin;
    }

    /// The default skin of a profile: its id's hash picks the slim or the wide model.
    public static PlayerSkin defaultSkin(final GameProfile profile) {
        // Minecraft picks among several default skins by the id's hash; here the texture is always
        // steve, wide or slim.
        final PlayerModelType model = (profile.id().hashCode() & 1) == 0 ? PlayerModelType.WIDE : PlayerModelType.SLIM;
        final Identifier texture = Identifier.parse("textures/entity/player/" + (model == PlayerModelType.SLIM ? "slim" : "wide")
                + "/steve.png");
        return PlayerSkin.insecure(new ClientAsset.ResourceTexture(texture, texture), null, null, model);
    }
}
