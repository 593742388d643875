/*
 * Stand-in for Minecraft's PlayerSkinRenderCache (plain stand-in of the host, see README): the skin each profile named
 * on an item (a player head) is drawn with, looked up once per profile: the skin of the listed player of that id,
 * else the profile's default skin.
 */
package net.minecraft.client.renderer;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.component.ResolvableProfile;

public class PlayerSkinRenderCache {
    private final Map<ResolvableProfile, RenderInfo> lookups = new HashMap<>();

    /// The render info of the profile, looked up on first use.
    public RenderInfo getOrDefault(final ResolvableProfile profile) {
        // The skin is read from the player list at once and kept forever; Minecraft fetches it
        // through its skin manager asynchronously.
        return lookups.computeIfAbsent(profile, key -> createLookup(key).get());
    }

    private Supplier<RenderInfo> createLookup(final ResolvableProfile profile) {
        return () -> {
            final ClientPacketListener connection = Minecraft.getInstance() == null ? null
                    : Minecraft.getInstance().getConnection();
            final PlayerInfo info = connection == null ? null : connection.getPlayerInfo(profile.partialProfile().id());
            final PlayerSkin skin = info == null ? PlayerInfo.defaultSkin(profile.partialProfile()) : info.getSkin();
            return new RenderInfo(profile.partialProfile(), skin, profile.skinPatch());
        };
    }

    /// A profile with the skin it is drawn with and the skin parts its item overrides.
    public final class RenderInfo {
        private final GameProfile gameProfile;
        private final PlayerSkin playerSkin;
        private final PlayerSkin.Patch patch;

        public RenderInfo(final GameProfile gameProfile, final PlayerSkin playerSkin, final PlayerSkin.Patch patch) {
            this.gameProfile = gameProfile;
            this.playerSkin = playerSkin;
            this.patch = patch;
        }

        public GameProfile gameProfile() {
            return gameProfile;
        }

        public PlayerSkin playerSkin() {
            return playerSkin;
        }

        public PlayerSkin.Patch patch() {
            return patch;
        }
    }
}
