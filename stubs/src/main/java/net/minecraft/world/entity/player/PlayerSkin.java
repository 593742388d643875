/*
 * Stand-in for Minecraft's PlayerSkin (plain stand-in of the host, see README): the textures a player is drawn with
 * (body, cape and elytra; the last two may be absent), the model the body texture is made for, and whether the
 * textures came signed from the profile service.
 */
package net.minecraft.world.entity.player;

import java.util.Optional;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra, PlayerModelType model,
                         boolean secure) {

    /// A skin whose textures were not checked against a signature.
    public static PlayerSkin insecure(final ClientAsset.Texture body, final ClientAsset.Texture cape,
                                      final ClientAsset.Texture elytra, final PlayerModelType model) {
        return new PlayerSkin(body, cape, elytra, model, false);
    }

    /// Overrides of some of a skin's parts (empty: keep the skin's own).
    public record Patch(Optional<ClientAsset.ResourceTexture> body, Optional<ClientAsset.ResourceTexture> cape,
                        Optional<ClientAsset.ResourceTexture> elytra, Optional<PlayerModelType> model) {
        public static final Patch EMPTY = new Patch(Optional.empty(), Optional.empty(), Optional.empty(), Optional.empty());
    }
}
