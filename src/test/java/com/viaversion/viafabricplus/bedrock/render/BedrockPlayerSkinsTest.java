package com.viaversion.viafabricplus.bedrock.render;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.render.MixinBedrockEntityRenderDispatcher;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.raphimc.viabedrock.api.model.NativeSkinFragment;
import net.raphimc.viabedrock.protocol.model.SkinData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Bedrock player skins from the server's skin pieces to the skin texture the player list hands out and the Bedrock
/// renderer the entity render dispatcher picks for the player.
class BedrockPlayerSkinsTest {
    /// A classic skin's own geometry: the six limbs of the player, the head raised by two pixels.
    private static final String GEOMETRY = """
            {"format_version": "1.12.0", "minecraft:geometry": [{
              "description": {"identifier": "geometry.test.tall", "texture_width": 64, "texture_height": 64},
              "bones": [
                {"name": "body", "pivot": [0, 24, 0], "cubes": [{"origin": [-4, 12, -2], "size": [8, 12, 4], "uv": [16, 16]}]},
                {"name": "head", "parent": "body", "pivot": [0, 26, 0], "cubes": [{"origin": [-4, 26, -4], "size": [8, 8, 8], "uv": [0, 0]}]},
                {"name": "rightArm", "parent": "body", "pivot": [-5, 22, 0], "cubes": [{"origin": [-7, 12, -2], "size": [3, 12, 4], "uv": [40, 16]}]},
                {"name": "leftArm", "parent": "body", "pivot": [5, 22, 0], "cubes": [{"origin": [4, 12, -2], "size": [3, 12, 4], "uv": [32, 48]}]},
                {"name": "rightLeg", "parent": "body", "pivot": [-1.9, 12, 0], "cubes": [{"origin": [-3.9, 0, -2], "size": [4, 12, 4], "uv": [0, 16]}]},
                {"name": "leftLeg", "parent": "body", "pivot": [1.9, 12, 0], "cubes": [{"origin": [-0.1, 0, -2], "size": [4, 12, 4], "uv": [16, 48]}]}
              ]}]}
            """;
    /**
     * The default geometry names the identifier declared in GEOMETRY, so the skin's model is built
     * from that geometry and not the Java player's.
     */
    private static final String PATCH = "{\"geometry\": {\"default\": \"geometry.test.tall\"}}";

    /**
     * JUnit makes a new instance for each test, so every test starts on a connection of its own.
     */
    private final Minecraft client = TestClient.joinBedrock();

    @AfterEach
    void leave() {
        client.disconnect();
        // The host's dispatcher never reloads; forget the context a test's reload gave
        BedrockPlayerSkins.rendererContext(null);
    }

    /**
     * Only pixel (1, 2) gets the given colour and the rest stays fully transparent. pixel() reads
     * the same spot, so a match shows the image reached that texture.
     */
    private static BufferedImage image(final int width, final int height, final int marked) {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(1, 2, marked);
        return image;
    }

    /**
     * armSize is the only piece the tests vary besides the images; "slim" is expected to give
     * PlayerModelType.SLIM.
     */
    private static SkinData skin(final BufferedImage image, final BufferedImage cape, final String armSize) {
        return new SkinData("skin", "", PATCH, image, List.of(), cape, GEOMETRY, "1.12.0", "", "", "skin", armSize, "#0",
                List.of(), List.of(), false, false, false, false, false);
    }

    /// The server's skin in the pieces the translator sends, each as a player_skin payload.
    private void receive(final UUID player, final boolean localPlayer, final int sequence, final SkinData skin) {
        // The second test relies on a 64x64 skin splitting into more than one piece at this size,
        // since it sends the first piece apart from the rest.
        for (final NativeSkinFragment fragment : NativeSkinFragment.split(player, localPlayer, sequence, skin, 4096)) {
            client.receive(new NativeSkinPayload(fragment));
        }
    }

    /// The skin PlayerInfo.getSkin returns, as MixinPlayerInfoSkin replaces it.
    private static PlayerSkin listedSkin(final UUID player) {
        final PlayerInfo info = new PlayerInfo(new GameProfile(player, "Steve"));
        // The skin is looked up by the profile's uuid and falls back to vanilla's. With no whole
        // skin received for the uuid, the result is not a Bedrock skin.
        return BedrockPlayerSkins.skin(info.getProfile().id(), info.getSkin());
    }

    private int pixel(final PlayerSkin skin, final boolean cape) {
        // With cape set, this reads the cape texture, otherwise the body. Both are marked at the
        // same pixel by image().
        return client.getTextureManager().getTexture((cape ? skin.cape() : skin.body()).id()).getPixels().getPixel(1, 2);
    }

    /// The renderer EntityRenderDispatcher.getAvatarRenderer returns for the state, as the dispatcher mixin picks it.
    private static AvatarRenderer<?> avatarRenderer(final MixinBedrockEntityRenderDispatcher dispatcher, final PlayerSkin skin) {
        final AvatarRenderState state = new AvatarRenderState();
        state.skin = skin;
        // Cancellable, because the mixin cancels to hand back its own renderer. An uncancelled
        // call leaves vanilla's renderer, which is reported here as null.
        final CallbackInfoReturnable<AvatarRenderer<?>> cir = new CallbackInfoReturnable<>("getAvatarRenderer", true);
        TestClient.callMixin(MixinBedrockEntityRenderDispatcher.class, "bedrockPlayerRenderer", dispatcher, state, cir);
        return cir.isCancelled() ? cir.getReturnValue() : null;
    }

    /// The dispatcher's resource reload, at whose end the dispatcher mixin makes the Bedrock renderers.
    private void reloadRenderers(final MixinBedrockEntityRenderDispatcher dispatcher) {
        final EntityRendererProvider.Context context = new EntityRendererProvider.Context(
                client.getEntityRenderDispatcher(), client.getResourceManager(), client.font);
        TestClient.callMixin(MixinBedrockEntityRenderDispatcher.class, "createBedrockRenderers", dispatcher,
                client.getResourceManager(), new CallbackInfo("onResourceManagerReload", false), context);
    }

    @Test
    void skinPiecesBecomeThePlayersSkinAndRenderer() {
        final UUID player = UUID.randomUUID();
        // An instance of the mixin class holds the renderers its reload makes, so the same
        // instance must be reloaded and asked.
        final MixinBedrockEntityRenderDispatcher dispatcher = new MixinBedrockEntityRenderDispatcher() { };
        receive(player, false, 1, skin(image(64, 64, 0xFF123456), image(64, 32, 0xFF654321), "slim"));

        final PlayerSkin skin = listedSkin(player);
        assertEquals(0xFF123456, pixel(skin, false));
        assertEquals(0xFF654321, pixel(skin, true));
        assertEquals(PlayerModelType.SLIM, skin.model());

        // The Bedrock renderer needs the renderer context of the dispatcher's reload; until then the Java one draws
        assertNull(avatarRenderer(dispatcher, skin));
        reloadRenderers(dispatcher);
        final AvatarRenderer<?> renderer = avatarRenderer(dispatcher, skin);
        assertInstanceOf(BedrockPlayerRenderer.class, renderer);
        // Its model is the skin's geometry: the head two pixels above the Java player's
        assertEquals(-2.0F, ((BedrockPlayerModel) renderer.getModel()).head.y);
        // The renderer is kept per skin and not made again for each lookup.
        assertSame(renderer, avatarRenderer(dispatcher, skin));
        // A skin that is not a Bedrock skin keeps the Java renderer, even after the reload.
        assertNull(avatarRenderer(dispatcher, PlayerInfo.defaultSkin(new GameProfile(UUID.randomUUID(), "Alex"))));
    }

    @Test
    void onlyWholeSkinsOfTheCurrentConnectionAreTaken() {
        final UUID player = UUID.randomUUID();
        final SkinData skin = skin(image(64, 64, 0xFF123456), null, "wide");
        final List<NativeSkinFragment> pieces = NativeSkinFragment.split(player, false, 1, skin, 4096);

        // Pieces of a skin begun on the server left before are not joined with the next server's
        client.receive(new NativeSkinPayload(pieces.getFirst()));
        // A new connection, without a disconnect in between. The rest of the pieces arrive on it
        // under the same sequence.
        TestClient.joinBedrock();
        pieces.subList(1, pieces.size()).forEach(piece -> client.receive(new NativeSkinPayload(piece)));
        assertFalse(isBedrockSkin(listedSkin(player)));

        // A piece set that does not fit together is dropped; the next skin still comes through
        client.receive(new NativeSkinPayload(new NativeSkinFragment(player, false, 2, 0, 1, new byte[]{1, 2, 3})));
        // A later sequence is still taken after the dropped piece set of sequence 2.
        receive(player, false, 3, skin);
        assertEquals(0xFF123456, pixel(listedSkin(player), false));

        // The local player's skin comes without its uuid
        receive(null, true, 1, skin(image(64, 64, 0xFF00FF00), null, "wide"));
        // It is stored under the local profile's id from the connection.
        assertEquals(0xFF00FF00, pixel(listedSkin(client.getConnection().getLocalGameProfile().id()), false));

        // Skin images too large for a texture are ignored
        receive(player, false, 4, skin(image(2048, 16, 0xFFFF0000), null, "wide"));
        // A rejected skin leaves the earlier skin of sequence 3 in place; it does not clear it.
        assertEquals(0xFF123456, pixel(listedSkin(player), false));
    }

    private static boolean isBedrockSkin(final PlayerSkin skin) {
        // Bedrock skins are registered in this namespace. The null check lets a skin without a
        // body count as not Bedrock.
        return skin.body() != null && skin.body().id().getNamespace().equals("viafabricplus-bedrock");
    }
}
