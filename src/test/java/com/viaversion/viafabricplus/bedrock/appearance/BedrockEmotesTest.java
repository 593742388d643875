/*
 * Tests the emote wheel and emote playback against a client joined to a Bedrock server, with web
 * requests answered by local stubs. playWave fills the translator's storages, signs in, waits
 * until the wheel's emotes are loaded, opens the wheel with the emote key and clicks the wave,
 * checking the packets sent. The pose tests then run the render-state mixin's extraction on a
 * hand-built state and read the right arm's rotation. Each emote step is driven by pairing a
 * client tick with BedrockEmotePlayback.tick, as the game's own tick mixin does.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.TestScreens;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.render.MixinBedrockAvatarRenderState;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerAnimationState;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerAttachables;
import com.viaversion.viafabricplus.bedrock.screen.BedrockEmoteWheelScreen;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;

import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.player.Input;
import net.raphimc.viabedrock.ViaBedrock;
import net.raphimc.viabedrock.api.model.entity.Entity;
import net.raphimc.viabedrock.protocol.ServerboundBedrockPackets;
import net.raphimc.viabedrock.protocol.model.EmoteData;
import net.raphimc.viabedrock.protocol.storage.AuthData;
import net.raphimc.viabedrock.protocol.storage.EntityTracker;
import net.raphimc.viabedrock.protocol.storage.GameSessionStorage;
import net.raphimc.viabedrock.protocol.storage.PlayerListStorage;
import net.raphimc.viabedrock.protocol.types.BedrockTypes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import standin.web.LocalWebServices;

/// The emote wheel: the emote key opens it on a Bedrock server, and an emote of the account's character chosen there
/// plays and is sent to the server.
class BedrockEmotesTest {
    /// The built-in emote the mod ships (a wave).
    private static final UUID WAVE = UUID.fromString("361497b7-562c-3e8e-a03f-40d44299cc1a");
    /**
     * Appearance endpoint: playWave answers a GET here with the account's character slots.
     */
    private static final String PERSONA = "https://persona-secondary.franchise.minecraft-services.net/api/v1.0/appearance/retrieve";
    /**
     * Emote catalog endpoint: playWave answers a POST here with one free emote.
     */
    private static final String EMOTES = "https://store.mktpl.minecraft-services.net/api/v2.0/layout/pages/DressingRoom_Emotes";
    /**
     * JUnit makes a new instance for each test method by default, so each test joins afresh.
     */
    private final Minecraft client = TestClient.joinBedrock();
    private LocalWebServices web;

    @BeforeEach
    void setUp() throws Exception {
        // Stubs are started before every test; tearDown resets their answers so none carry into
        // the next test.
        web = LocalWebServices.start();
    }

    @AfterEach
    void tearDown() {
        // Teardown runs in order: close any screen, sign out, disconnect, then run the playback
        // tick so it sees no account or connection, and only then clear the web answers.
        client.gui.setScreen(null);
        TestScreens.signIn(null);
        client.disconnect();
        // What MixinMinecraftSkinLifecycle runs after each client tick: the wheel forgets the account and connection
        BedrockEmotePlayback.tick();
        web.reset();
    }

    /// A client tick with the emote tick MixinMinecraftSkinLifecycle adds at its end.
    private void tick() {
        client.tick();
        BedrockEmotePlayback.tick();
    }

    /**
     * Builds one character slot entry; number gives the slot name and hash, and pieces is pasted
     * raw into the universalApp array, so slot(2, "") yields personaProfile2 with hash h2 and an
     * empty array.
     */
    private static String slot(final int number, final String pieces) {
        return "{\"slotname\": \"personaProfile" + number + "\", \"profileHash\": \"h" + number + "\", \"personaCollection\": {\"universalApp\": [" + pieces + "]}}";
    }

    @Test
    void emoteChosenOnTheWheelPlaysAndIsSent() {
        // Leaves the wave playing on the local player and sent to the server.
        playWave();
        // Walking off ends it
        client.player.input.keyPresses = new Input(true, false, false, false, false, false, false);
        tick();
        assertFalse(BedrockEmotePlayback.playing(client.player.getUUID()));
    }

    @Test
    void playingEmotePosesThePlayerInThirdPerson() throws InterruptedException {
        playWave();
        // A quarter second in, the wave has raised the right arm (0 to 150 degrees about z over the first half second)
        Thread.sleep(250);
        final AnimatedState state = new AnimatedState();
        // The empty anonymous mixin instance only serves as receiver; the local player, the state,
        // partial tick 0 and a callback named after extractRenderState are passed in.
        TestClient.callMixin(MixinBedrockAvatarRenderState.class, "extractBedrockAnimation", new MixinBedrockAvatarRenderState() { },
                client.player, state, 0.0F, new CallbackInfo("extractRenderState", false));
        final BedrockBoneAnimation.Transform arm = state.bedrockAnimationPose().get("rightArm");
        assertTrue(arm != null && arm.rotation().z() > 10.0F, "right arm raised: " + state.bedrockAnimationPose());

        // Walking off ends it; the next frame carries no emote pose any more
        client.player.input.keyPresses = new Input(true, false, false, false, false, false, false);
        tick();
        TestClient.callMixin(MixinBedrockAvatarRenderState.class, "extractBedrockAnimation", new MixinBedrockAvatarRenderState() { },
                client.player, state, 0.0F, new CallbackInfo("extractRenderState", false));
        // The same state object is reused, so the empty map proves the extraction replaced the
        // earlier pose rather than the state starting empty.
        assertEquals(Map.of(), state.bedrockAnimationPose());
    }

    @Test
    void serverEmoteOfARemotePlayerPosesThatPlayer() throws InterruptedException {
        // A remote player the translator tracks (runtime id 11) and lists
        final UserConnection user = ViaFabricPlus.api().userConnection();
        final RemotePlayer remote = new RemotePlayer(client.level, new GameProfile(UUID.randomUUID(), "Steve"));
        client.level.addEntity(remote);
        final EntityTracker entities = new EntityTracker(user);
        entities.setClientPlayer(new EntityTracker.ClientPlayer(7L, 9L, client.player.getUUID(), true));
        entities.addEntity(new Entity(12L, 11L, remote.getId(), remote.getUUID()));
        user.put(entities);
        final PlayerListStorage players = new PlayerListStorage();
        players.addPlayer(remote.getUUID(), 12L, "Steve");
        user.put(players);
        user.put(new GameSessionStorage());
        // The tick lets playback pick up the new storages before the packet arrives.
        tick();

        // The server's Emote packet: that player waves
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.EMOTE.getId(), Unpooled.buffer(), user);
        // The last field is 1 here, while the emote the local client sends carries 0.
        packet.write(BedrockTypes.EMOTE, new EmoteData(11L, WAVE, 40L, "", "", 1));
        // True means the translator took the packet.
        assertTrue(ViaBedrock.handleClientbound(packet));
        TestScreens.tickUntil(client, 5000, "the remote player's emote", () -> {
            // The condition runs the playback tick itself, as the tick mixin would after each
            // client tick.
            BedrockEmotePlayback.tick();
            return BedrockEmotePlayback.playing(remote.getUUID());
        });
        // The emote names runtime id 11 only, so the local player must stay still.
        assertFalse(BedrockEmotePlayback.playing(client.player.getUUID()));
        Thread.sleep(250);
        final AnimatedState state = new AnimatedState();
        TestClient.callMixin(MixinBedrockAvatarRenderState.class, "extractBedrockAnimation", new MixinBedrockAvatarRenderState() { },
                remote, state, 0.0F, new CallbackInfo("extractRenderState", false));
        final BedrockBoneAnimation.Transform arm = state.bedrockAnimationPose().get("rightArm");
        assertTrue(arm != null && arm.rotation().z() > 10.0F, "right arm raised: " + state.bedrockAnimationPose());
    }

    /// Plays the built-in wave on the local player from the wheel, checking it is sent; returns the connection.
    private UserConnection playWave() {
        // The account's active character (slot 1) has the wave in the first wheel position
        web.answer("GET", PERSONA, 200, "{\"result\": [{\"slotname\": \"personaProfile\", \"personaCollection\": {\"universalApp\": "
                + "[{\"lastUsedPersonaSlot\": \"persona_profile_persona1\"}]}}, "
                + slot(1, "{\"skin\": false, \"arm\": \"wide\", \"skcol\": \"#ffede5f8\"}, {\"id\": \"aceff6e3-e89d-33d9-85a5-3fe99bb13c21/d\"}, "
                + "{\"id\": \"" + WAVE + "/de\"}") + ", " + slot(2, "") + ", " + slot(3, "") + ", " + slot(4, "") + ", " + slot(5, "") + "]}");
        // The catalog lists one emote, titled Wave, whose packIdentity uuid is WAVE; that title is
        // the text the wheel click below looks for.
        web.answer("POST", EMOTES, 200, """
                {"result": {"layout": [{"rows": [{"components": [{"items": [
                  {"id": "2b3c4d5e-6f70-4182-93a4-b5c6d7e8f901", "title": "Wave", "contentType": "PersonaDurable", "pieceType": "persona_emote",
                   "price": {"listPrice": 0}, "packIdentity": [{"type": "persona_piece", "uuid": "%s"}]}]}]}]}]}}
                """.formatted(WAVE));
        // The spawned local player, as the translator keeps it
        final UserConnection user = ViaFabricPlus.api().userConnection();
        // These storages must be in place before sign-in; the first ClientPlayer id, 7, is the one
        // the sent packets carry.
        final EntityTracker entities = new EntityTracker(user);
        entities.setClientPlayer(new EntityTracker.ClientPlayer(7L, 9L, client.player.getUUID(), true));
        user.put(entities);
        user.put(new PlayerListStorage());
        user.put(new GameSessionStorage());
        // This value reappears as the fourth field of the sent EmoteData.
        user.put(new AuthData("2535400000000001"));

        // The condition waits until wheel position 0 is ready, since the wave fills the first
        // position.
        TestScreens.signIn("Alex");
        tick();
        TestScreens.tickUntil(client, 5000, "the wheel's emotes", () -> {
            BedrockEmotePlayback.tick();
            return BedrockEmotePlayback.ready(0);
        });
        // The server is told which emotes the player can play
        final PacketWrapper list = sent(user, ServerboundBedrockPackets.EMOTE_LIST);
        // The list holds only WAVE, not slot 1's other piece.
        assertEquals(7L, list.read(BedrockTypes.UNSIGNED_VAR_LONG));
        assertArrayEquals(new UUID[]{WAVE}, list.read(BedrockTypes.UUID_ARRAY));

        // The key is found by its translation name among the mappings registered through Fabric.
        final KeyMapping key = KeyMappingHelper.registered().stream()
                .filter(mapping -> mapping.getName().equals("key.viafabricplus-bedrock.emote")).findFirst().orElseThrow();
        // Pressed and released before the tick, so the tick sees one press.
        key.setDown(true);
        key.setDown(false);
        tick();
        // The wheel must be the open screen right after that tick.
        final BedrockEmoteWheelScreen wheel = assertInstanceOf(BedrockEmoteWheelScreen.class, client.gui.screen());
        TestScreens.clickButton(wheel, "Wave");

        // Choosing an emote closes the wheel.
        assertNull(client.gui.screen());
        // Decoded from the first EMOTE packet the connection sent.
        final EmoteData emote = sent(user, ServerboundBedrockPackets.EMOTE).read(BedrockTypes.EMOTE);
        // Two seconds long: 40 ticks
        assertEquals(new EmoteData(7L, WAVE, 40L, "2535400000000001", "", 0), emote);
        assertTrue(BedrockEmotePlayback.playing(client.player.getUUID()));
        return user;
    }

    /// The player render state as MixinAvatarAnimationState extends it.
    private static final class AnimatedState extends AvatarRenderState implements BedrockPlayerAnimationState, BedrockPlayerAttachables.State {
        /**
         * Defaults are UNSPECIFIED, an empty list and an empty map, so an extraction that sets
         * nothing reads back an empty pose.
         */
        private BedrockActorAnimation.Visibility visibility = BedrockActorAnimation.Visibility.UNSPECIFIED;
        private List<BedrockPlayerAttachables.Surface> attachables = List.of();
        private Map<String, BedrockBoneAnimation.Transform> pose = Map.of();

        @Override
        public BedrockActorAnimation.Visibility bedrockBodyVisibility() {
            return visibility;
        }

        @Override
        public void bedrockBodyVisibility(final BedrockActorAnimation.Visibility value) {
            visibility = value;
        }

        @Override
        public List<BedrockPlayerAttachables.Surface> bedrockAttachables() {
            return attachables;
        }

        @Override
        public void bedrockAttachables(final List<BedrockPlayerAttachables.Surface> value) {
            attachables = value;
        }

        @Override
        public Map<String, BedrockBoneAnimation.Transform> bedrockAnimationPose() {
            return pose;
        }

        @Override
        public void bedrockAnimationPose(final Map<String, BedrockBoneAnimation.Transform> value) {
            pose = value;
        }
    }

    /**
     * Returns the first packet of the given type sent to the server; orElseThrow fails the test
     * when none was sent.
     */
    private static PacketWrapper sent(final UserConnection user, final ServerboundBedrockPackets type) {
        return user.sentToServer().stream().filter(packet -> packet.getId() == type.getId()).findFirst().orElseThrow();
    }
}
