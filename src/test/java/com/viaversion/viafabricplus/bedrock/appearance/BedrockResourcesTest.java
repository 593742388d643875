package com.viaversion.viafabricplus.bedrock.appearance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.render.MixinNativeRegionFluid;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.raphimc.viabedrock.ViaBedrock;
import net.raphimc.viabedrock.api.model.NativeBlockIdentifiers;
import net.raphimc.viabedrock.api.resourcepack.ResourcePack;
import net.raphimc.viabedrock.protocol.provider.BuiltinResourcePackProvider;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// The native block mirror and its fluids, the built-in Bedrock packs handed to ViaBedrock, and the actor animation
/// engine (Molang, animations, controllers) sampling poses.
class BedrockResourcesTest {
    /**
     * A frame with both maps empty. It gives no query values, so a controller that reads a query
     * while sampled with it leaves hasCompleteQueries false.
     */
    private static final BedrockActorAnimation.Frame STILL = new BedrockActorAnimation.Frame(Map.of(), Map.of());

    @Test
    void blockIdentifiersMakeNativeFluidsReadable() {
        final Minecraft client = TestClient.joinBedrock();
        // The reset comes before any section so that the mirror knows the world's height and its
        // block list. Sections and updates name blocks by their place in that list: air 0, water
        // 1, stone 2.
        client.receive(blocks(reset(0)));
        final int[] layer = new int[NativeBlockIdentifiers.SECTION_VOLUME];
        // The index is y * 256 + z * 16 + x, so (2 << 8) | (3 << 4) | 1 = 561 is the block at x 1,
        // y 2, z 3. The value 1 is water in the reset's list.
        layer[(2 << 8) | (3 << 4) | 1] = 1;
        client.receive(blocks(new NativeBlockIdentifiers.Section(0, 0, 0, 0, List.of(layer))));

        // What the chunk compiler's region answers through MixinNativeRegionFluid
        assertSame(Fluids.WATER, regionFluid(client.level, 1, 2, 3).getType());
        // Air inside a mirrored section still answers, with an empty fluid rather than null.
        assertTrue(regionFluid(client.level, 0, 0, 0).isEmpty());
        // Outside the mirrored sections the region keeps its own answer
        assertNull(regionFluid(client.level, 1, 20, 3));
    }

    @Test
    void nativeFluidMirrorFollowsTheCurrentWorld() {
        final Minecraft client = TestClient.joinBedrock();
        client.receive(blocks(reset(0)));
        // An all-zero layer is air throughout, since air is the reset list's first entry.
        client.receive(blocks(new NativeBlockIdentifiers.Section(0, 0, 0, 0, List.of(new int[NativeBlockIdentifiers.SECTION_VOLUME]))));
        // A section of a loaded chunk is redrawn with the borders of its neighbours (2 blocks across, 1 up or down)
        assertEquals(List.of(new ClientLevel.SectionRange(-1, -1, -1, 1, 1, 1)), client.level.dirtySections());
        final BlockPosition position = new BlockPosition(1, 0, 15);

        // Another dimension's change is ignored
        client.receive(blocks(new NativeBlockIdentifiers.Update(1, position, 0, 1)));
        assertTrue(BedrockNativeBlocks.fluidState(client.level, 1, 0, 15).isEmpty());
        // Still only the reset section's range: the ignored update redrew nothing.
        assertEquals(1, client.level.dirtySections().size());
        // A liquid appearing redraws the sections around the block
        client.receive(blocks(new NativeBlockIdentifiers.Update(0, position, 0, 1)));
        assertSame(Fluids.WATER, BedrockNativeBlocks.fluidState(client.level, 1, 0, 15).getType());
        // x 1 is within 2 blocks of the low x border and y 0 is on the bottom. z 15 is on the high
        // z border, so the range is x -1..0, y -1..0, z 0..1.
        assertEquals(new ClientLevel.SectionRange(-1, -1, 0, 0, 0, 1), client.level.dirtySections().getLast());
        // A block whose Java state holds no water or lava is left to the Java block
        client.receive(blocks(new NativeBlockIdentifiers.Update(0, position, 0, 2)));
        // Stone was given a Java id, but that state holds no liquid, so null leaves the answer to
        // the Java block.
        assertNull(BedrockNativeBlocks.fluidState(client.level, 1, 0, 15));
        // Another level, and the next world, know none of it
        assertNull(BedrockNativeBlocks.fluidState(new ClientLevel(), 1, 0, 0));
        TestClient.joinBedrock();
        // Joining again drops the mirror, even though the test still asks the same level object.
        assertNull(BedrockNativeBlocks.fluidState(client.level, 1, 0, 0));
    }

    @Test
    void builtinProviderHandsViaBedrockTheShippedPacks() throws IOException {
        // Only a started client is needed; the provider is taken from ViaBedrock's providers
        // without joining a server.
        TestClient.start();
        final BuiltinResourcePackProvider provider = ViaBedrock.getProviders().get(BuiltinResourcePackProvider.class);
        final List<ResourcePack> packs = provider.load(new UserConnection());
        // The shipped vanilla pack, as far as the translator draws with it: no entities, sounds, particles or texts
        assertEquals(1, packs.size());
        // The exact file list: adding a file to the built-in pack means adding it here too.
        assertEquals(Set.of("manifest.json", "animations/player.animation.json", "animation_controllers/player.animation_controllers.json",
                        "models/mobs.json", "render_controllers/player.render_controllers.json", "textures/entity/steve.png",
                        "textures/items/placeholder.png", "textures/particle/placeholder.png"),
                Set.copyOf(packs.getFirst().content().getFilesDeep("", "")));
        // The very same packs each time, so that the mod can tell them from the server's
        assertSame(packs.getFirst(), provider.load(new UserConnection()).getFirst());
    }

    @Test
    void builtinArchiveIsRefusedUnlessItMatchesItsManifest() throws IOException {
        // Reads the bundled manifest and archives from the classpath, as the mod does.
        final BedrockBuiltinAssets.ResourceOpener opener = name -> BedrockBuiltinAssets.class.getResourceAsStream("/assets/viafabricplus-bedrock/builtin/" + name);
        final JsonObject manifest;
        try (InputStream input = opener.open("manifest.json")) {
            manifest = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
        final int files = manifest.get("files").getAsInt();
        // The manifest's "files" count is the number of entries readFiles returns for the matching
        // target version.
        assertEquals(files, BedrockBuiltinAssets.readFiles(manifest, "1.26.51", opener).size());

        assertEquals("Bundled Bedrock assets do not match the target version",
                assertThrows(IOException.class, () -> BedrockBuiltinAssets.readFiles(manifest, "1.26.60", opener)).getMessage());
        final JsonObject altered = manifest.deepCopy();
        // Any checksum other than the archive's own is refused.
        altered.getAsJsonArray("archives").get(0).getAsJsonObject().addProperty("sha256", "0".repeat(64));
        assertEquals("Bundled Bedrock archive checksum mismatch",
                assertThrows(IOException.class, () -> BedrockBuiltinAssets.readFiles(altered, "1.26.51", opener)).getMessage());
        final JsonObject counted = manifest.deepCopy();
        // Both counts go up by one, so the archive holds one file fewer than the manifest claims.
        counted.addProperty("files", files + 1);
        counted.getAsJsonArray("archives").get(0).getAsJsonObject().addProperty("files", files + 1);
        assertEquals("Incomplete bundled Bedrock archive",
                assertThrows(IOException.class, () -> BedrockBuiltinAssets.readFiles(counted, "1.26.51", opener)).getMessage());
    }

    @Test
    void builtinPlayerSamplesItsIdlePose() throws IOException {
        // The player entity from the built-in library, with no classic options.
        final BedrockActorAnimation.Playback playback = BedrockActorAnimation.read(
                BedrockBuiltinAssets.load().library(), BedrockClassicOptions.EMPTY).playback();
        // The first sample starts the clock; the later times are measured from it.
        playback.sample(0.0F, STILL);
        // Half way to the idle sway's 3 degrees, each arm its own way
        final Map<String, BedrockBoneAnimation.Transform> pose = playback.sample(0.5F, STILL);
        // 1.5 is half of the 3 degree sway at 0.5 s; the left arm takes the opposite sign.
        assertEquals(1.5F, pose.get("rightArm").rotation().z(), 1.0E-4F);
        assertEquals(-1.5F, pose.get("leftArm").rotation().z(), 1.0E-4F);
    }

    @Test
    void controllersFollowTheirMolangTransitionsAndDriveTheirAnimations() throws IOException {
        final BedrockActorAnimation.Playback playback = BedrockActorAnimation.read(json("""
                {"animations": {"walk": "animation.walker.walk", "move": "controller.animation.walker.move"},
                 "scripts": {"initialize": ["variable.swing = 10;"], "animate": ["move"]}}"""), Map.of(), json("""
                {"animation.walker.walk": {"loop": true, "animation_length": 1.0,
                  "bones": {"body": {"rotation": ["variable.swing * query.anim_time", 0, 0]}}}}"""), json("""
                {"controller.animation.walker.move": {"initial_state": "standing", "states": {
                  "standing": {"transitions": [{"walking": "query.modified_move_speed > 0.5"}]},
                  "walking": {"animations": ["walk"], "transitions": [{"standing": "query.modified_move_speed <= 0.5"}]}}}}"""),
                "1.10.0").playback();

        // At speed 0 the controller stays standing, which plays no animation, so no body bone is
        // posed.
        assertFalse(playback.sample(0.0F, moving(0.0F)).containsKey("body"));
        // Every query the controller read was in the frame.
        assertTrue(playback.hasCompleteQueries());
        playback.sample(0.1F, moving(1.0F));
        // Walking: the keyframe's Molang reads the variable the initialize script set and the animation's own time,
        // 0.3 s from the frame that entered the state (that frame's 0.1 s counts)
        assertEquals(10.0F * 0.3F, playback.sample(0.3F, moving(1.0F)).get("body").rotation().x(), 1.0E-4F);
        // Speed 0 makes the walking state's transition back to standing true, so by 0.5 s the walk
        // no longer adds the body bone.
        playback.sample(0.4F, moving(0.0F));
        assertFalse(playback.sample(0.5F, moving(0.0F)).containsKey("body"));
        // A query the frame does not give is noted, so that a renderer can wait for complete data
        playback.sample(0.6F, STILL);
        assertFalse(playback.hasCompleteQueries());
    }

    @Test
    void mixedCaseAnimationIdsResolve() throws IOException {
        // Animation ids are matched without case: the definitions are keyed lower-case, the alias keeps its case
        final BedrockActorAnimation.Playback playback = BedrockActorAnimation.read(json("""
                {"animations": {"wave": "animation.Test.Wave"}, "scripts": {"animate": ["wave"]}}"""), Map.of(), json("""
                {"animation.Test.Wave": {"animation_length": 1.0, "bones": {"arm": {"rotation": [0, 0, 45]}}}}"""),
                new JsonObject(), "1.10.0").playback();
        // Starts the clock, as in the other playback tests.
        playback.sample(0.0F, STILL);
        final Map<String, BedrockBoneAnimation.Transform> pose = playback.sample(0.5F, STILL);
        assertEquals(Set.of("arm"), pose.keySet());
        // A constant keyframe, so the value is exact and needs no tolerance.
        assertEquals(45.0F, pose.get("arm").rotation().z());
    }

    @Test
    void loopingAnimationWaitsItsLoopDelayOncePerCycle() throws IOException {
        final BedrockActorAnimation.Playback playback = BedrockActorAnimation.read(json("""
                {"animations": {"spin": "animation.test.spin"}, "scripts": {"animate": ["spin"]}}"""), Map.of(), json("""
                {"animation.test.spin": {"loop": true, "animation_length": 1.0, "loop_delay": 0.5,
                  "bones": {"body": {"rotation": ["query.anim_time * 10", 0, 0]}}}}"""), new JsonObject(), "1.10.0").playback();
        playback.sample(0.0F, STILL);
        playback.sample(0.6F, STILL);
        // The first cycle ends at 1.0 s; the loop then waits half a second and plays its second cycle through
        playback.sample(1.2F, STILL);
        // At 1.5 s the loop is still waiting, so the spin adds no body bone.
        assertFalse(playback.sample(1.5F, STILL).containsKey("body"));
        playback.sample(1.8F, STILL);
        // 6.0 = 10 * 0.6: the second cycle begins after the 1.0 s cycle and the 0.5 s wait, and
        // 2.1 - 1.5 = 0.6.
        assertEquals(6.0F, playback.sample(2.1F, STILL).get("body").rotation().x(), 1.0E-4F);
    }

    private static BedrockActorAnimation.Frame moving(final float speed) {
        // Gives only the modified_move_speed query that the controller's transitions read.
        return new BedrockActorAnimation.Frame(Map.of("modified_move_speed", speed), Map.of());
    }

    private static JsonObject json(final String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Wrapped in the payload the client receives, so the messages travel the same way as from the
     * network.
     */
    private static NativeBlockIdentifiersPayload blocks(final NativeBlockIdentifiers message) {
        return new NativeBlockIdentifiersPayload(message);
    }

    /// A world from y -64, 384 high: air, water, and stone (a block with no liquid in its Java state).
    private static NativeBlockIdentifiers.Reset reset(final int dimension) {
        // The list's order fixes the ids that sections and updates use: 0 air, 1 water, 2 stone.
        return new NativeBlockIdentifiers.Reset(dimension, -64, 384, List.of(
                block("minecraft:air", -1), block("minecraft:water", Block.getId(Blocks.WATER.defaultBlockState())),
                block("minecraft:stone", Block.getId(Blocks.STONE.defaultBlockState()))));
    }

    private static NativeBlockIdentifiers.Block block(final String name, final int fluidJavaId) {
        return new NativeBlockIdentifiers.Block(new NativeBlockIdentifiers.Name(name, Map.of()), fluidJavaId);
    }

    /// The fluid a chunk section region of the level answers, through MixinNativeRegionFluid's hook; null when the
    /// hook leaves the answer to the region.
    private static FluidState regionFluid(final ClientLevel level, final int x, final int y, final int z) {
        // An empty subclass lets the test build the mixin class, whose level field is then set by
        // reflection.
        final MixinNativeRegionFluid region = new MixinNativeRegionFluid() { };
        try {
            final Field field = MixinNativeRegionFluid.class.getDeclaredField("level");
            field.setAccessible(true);
            field.set(region, level);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Created cancellable, so that the hook can give its own answer by cancelling.
        final CallbackInfoReturnable<FluidState> state = new CallbackInfoReturnable<>("getFluidState", true);
        TestClient.callMixin(MixinNativeRegionFluid.class, "nativeFluid", region, new BlockPos(x, y, z), state);
        // An uncancelled callback means the region's own answer stands, reported here as null.
        return state.isCancelled() ? state.getReturnValue() : null;
    }
}
