/*
 * Tests the Bedrock rendering hooks by calling mixin methods directly through TestClient.callMixin
 * on anonymous subclasses of the mixin classes, then checking what they return or write.
 * joinBedrockWorld prepares the translator's storages and a level with the weather accessor. The
 * Lightmap helper runs vanilla extraction and then the lightmap hook on one shared state. reload
 * installs a pack and then hands the new resource manager to the rendering metadata and scoreboard
 * image listeners. Checks that depend on a server pack only hold after reload has run. Each test
 * ends by disconnecting and running the connection hook, so pack metadata does not carry into the
 * next test.
 */
package com.viaversion.viafabricplus.bedrock.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockLightmapState;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockLightmapWeather;
import com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris.MixinIrisJavaAlphaTest;
import com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris.MixinIrisVanillaAlpha;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.render.MixinBedrockClouds;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.render.MixinBedrockLightmapExtractor;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.render.MixinBedrockRenderingConnection;
import com.viaversion.viafabricplus.bedrock.render.hud.BedrockScoreboardImages;
import com.viaversion.viafabricplus.bedrock.render.hud.BedrockScoreboardRenderer;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockLightmapParameters;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockRenderingMetadata;
import com.viaversion.viafabricplus.util.network.ConnectionUtil;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import io.github.douira.glsl_transformer.ast.transform.JobParameters;
import io.github.douira.glsl_transformer.ast.transform.SingleASTTransformer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.state.ShaderAttributeInputs;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.pipeline.transform.parameter.VanillaParameters;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightmapRenderStateExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.LightmapRenderState;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.Scoreboard;
import net.raphimc.viabedrock.protocol.data.enums.Dimension;
import net.raphimc.viabedrock.protocol.storage.ChunkTracker;
import net.raphimc.viabedrock.protocol.storage.GameSessionStorage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// The Bedrock lightmap, clouds, sidebar images and the Iris alpha test. The host applies no mixin: the hooks are
/// called as the mixins would, the listeners MixinBedrockRenderingResources registers are told of each reload, and
/// the level and lightmap state are objects with the interfaces the mixins add to them.
class BedrockRenderingTest {
    /**
     * The client_rendering.json body that marks a server pack as rendering like Bedrock; the
     * lightmap test shows that the same body with bedrock_protocol 2194 is not accepted.
     */
    private static final String RENDERING = "{\"format\": 1, \"bedrock_protocol\": 2193}";
    /**
     * A font identifier whose path part is 64 characters; the sidebar test derives the texture
     * path and font file path from it by rewriting the namespace prefix.
     */
    private static final String IMAGE = "viabedrock:scoreboard/" + "ab".repeat(32);
    /// The order Minecraft's sidebar lists scores in: highest first, then by name.
    private static final Comparator<PlayerScoreEntry> SIDEBAR_ORDER = Comparator.comparing(PlayerScoreEntry::value).reversed()
            .thenComparing(PlayerScoreEntry::owner, String.CASE_INSENSITIVE_ORDER);

    /**
     * Runs after every test; the tests share the one client instance and its connection state.
     */
    @AfterEach
    void disconnect() {
        Minecraft.getInstance().disconnect();
        // Calls the hook the connection mixin adds to onDisconnect, which the plain disconnect
        // above does not reach; without it, metadata loaded by one test's reload would still be
        // active in the next.
        TestClient.callMixin(MixinBedrockRenderingConnection.class, "clearNativeMetadata", new MixinBedrockRenderingConnection() { },
                new DisconnectionDetails(Component.literal("left")), new CallbackInfo("onDisconnect", false));
    }

    /// A client level as MixinBedrockLightmapWeather extends it.
    private static final class WeatherLevel extends ClientLevel implements IBedrockLightmapWeather {
        /**
         * A partial tick of 1.0F makes the interpolated thunder level equal the current tick's
         * value.
         */
        @Override
        public float viaFabricPlusBedrock$thunder() {
            return getThunderLevel(1.0F);
        }

        @Override
        public int viaFabricPlusBedrock$skyFlash() {
            return getSkyFlashTime();
        }
    }

    /// A lightmap state as MixinBedrockLightmapState extends it.
    private static final class LightmapState extends LightmapRenderState implements IBedrockLightmapState {
        /**
         * Null until the hook sets it; the tests read null as vanilla's lightmap being used.
         */
        private BedrockLightmapParameters parameters;

        @Override
        public BedrockLightmapParameters viaFabricPlusBedrock$lightmap() {
            return parameters;
        }

        @Override
        public void viaFabricPlusBedrock$lightmap(final BedrockLightmapParameters lightmap) {
            parameters = lightmap;
        }
    }

    /// The client's lightmap extractor as MixinBedrockLightmapExtractor extends it: vanilla's extract, then the hook.
    private static final class Lightmap {
        private final Minecraft client;
        /**
         * The hook is an anonymous subclass of the mixin class, so its methods can be called
         * through TestClient.callMixin without the mixin being applied.
         */
        private final MixinBedrockLightmapExtractor hook = new MixinBedrockLightmapExtractor() { };
        /**
         * The same state object is reused across extract calls; the noon test relies on this to
         * see needsUpdate drop to false when nothing has changed.
         */
        private final LightmapState state = new LightmapState();

        Lightmap(final Minecraft client) {
            this.client = client;
            try {
                // The hook reads the client from its minecraft field, so reflection sets that
                // field to this client; a ReflectiveOperationException means the mixin no longer
                // declares a field by that name.
                final Field minecraft = MixinBedrockLightmapExtractor.class.getDeclaredField("minecraft");
                minecraft.setAccessible(true);
                minecraft.set(hook, client);
            } catch (final ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        LightmapState extract() {
            // Vanilla extraction runs first and the hook runs after it with the same partial tick,
            // so Bedrock parameters are set on top of vanilla's values, as with the extract
            // callback.
            new LightmapRenderStateExtractor(client).extract(state, 1.0F);
            TestClient.callMixin(MixinBedrockLightmapExtractor.class, "extractNative", hook, state, 1.0F, new CallbackInfo("extract", false));
            return state;
        }
    }

    /// Joins a Bedrock server whose game has started (the translator tracks the dimension) in a level at that time of day.
    private static Minecraft joinBedrockWorld(final Dimension dimension, final long dayTime) {
        final Minecraft client = TestClient.joinBedrock();
        // The ChunkTracker with a dimension is the "game has started" condition; the second test
        // shows that without it no Bedrock lightmap is produced.
        final UserConnection user = ViaFabricPlus.api().userConnection();
        user.put(new ChunkTracker(dimension));
        user.put(new GameSessionStorage());
        // The level must implement IBedrockLightmapWeather because the lightmap hook reads thunder
        // and sky flash through that interface.
        client.level = new WeatherLevel();
        // 6000 is noon; the first test later moves to 18000, midnight, to change the sky factor.
        client.level.setDayTime(dayTime);
        return client;
    }

    /// A resource reload with the server's pack, telling the listeners MixinBedrockRenderingResources registers.
    private static void reload(final Minecraft client, final PackSource source, final Map<String, byte[]> files) {
        final Map<Identifier, byte[]> pack = new LinkedHashMap<>();
        // Identifier.parse splits each key at the colon into a namespace and a path, for example
        // viabedrock and client_rendering.json.
        files.forEach((path, content) -> pack.put(Identifier.parse(path), content));
        // The PackSource decides whether the pack counts as the server's; the lightmap test shows
        // that a DEFAULT-source pack with the same file is ignored.
        client.reloadResourcePacks(List.of(new PackResources(new PackLocationInfo("server", source), pack)));
        // The listeners are called after the reload so they read the new resource manager;
        // skipping them would leave the previous pack's metadata in place.
        new BedrockRenderingMetadata().reload(client.getResourceManager());
        new BedrockScoreboardImages().reload(client.getResourceManager());
    }

    private static byte[] text(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    void bedrockServersLightTheWorldWithBedrocksLightmap() {
        final Minecraft client = joinBedrockWorld(Dimension.OVERWORLD, 6000L);
        // Night vision with amplifier 0 and 600 ticks remaining is why the parameters report
        // nightVision 1.0.
        client.player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 600, 0, false, true, true, null));
        final Lightmap lightmap = new Lightmap(client);

        final LightmapState noon = lightmap.extract();
        // The first extract on a fresh state always counts as a change.
        assertTrue(noon.needsUpdate);
        final BedrockLightmapParameters parameters = noon.viaFabricPlusBedrock$lightmap();
        assertEquals(0.0F, parameters.levels().at(0));
        assertEquals(1.0F, parameters.levels().at(15));
        // Each of the 16 light levels must be strictly brighter than the one below, rising from
        // 0.0 at level 0 to 1.0 at level 15.
        for (int level = 1; level < 16; level++) {
            assertTrue(parameters.levels().at(level) > parameters.levels().at(level - 1));
        }
        assertEquals(1.0F, parameters.skyFactor(), 1.0E-6F);
        assertEquals(1.0F, parameters.nightVision());
        assertEquals(0.5F, parameters.gammaFactor());
        assertFalse(parameters.neutralSky());
        // The shader's uniform block: sky colour, the 16 levels, then sky factor, gamma, darkness pulse and night vision
        final ByteBuffer uniforms = ByteBuffer.allocate(BedrockLightmapParameters.UNIFORM_SIZE).order(ByteOrder.nativeOrder());
        parameters.write(uniforms);
        // Offsets are in 4-byte floats. The sky colour takes floats 0 to 3 and the levels take
        // floats 4 to 19, so level 12 sits at float 16 (byte 64). Then come sky factor at float
        // 20, gamma at 21, darkness pulse at 22 and night vision at 23 (byte 92). Absolute
        // getFloat calls leave the buffer position untouched.
        assertEquals(parameters.levels().at(12), uniforms.getFloat(4 * (4 + 12)));
        assertEquals(parameters.skyFactor(), uniforms.getFloat(4 * 20));
        assertEquals(parameters.nightVision(), uniforms.getFloat(4 * 23));

        // Unchanged: the lightmap is not made again; at midnight the sky gives a fifth of its light
        assertFalse(lightmap.extract().needsUpdate);
        // Only the time of day changes, which is enough for extract to report needsUpdate again.
        client.level.setDayTime(18000L);
        final LightmapState midnight = lightmap.extract();
        assertTrue(midnight.needsUpdate);
        assertEquals(0.2F, midnight.viaFabricPlusBedrock$lightmap().skyFactor(), 1.0E-6F);
    }

    @Test
    void bedrockLightmapOnlyWhereTheServerIsBedrock() {
        // A Bedrock server whose game has not started yet: no dimension, the vanilla lightmap
        TestClient.joinBedrock();
        // getInstance returns the same client that joinBedrock returned, but no ChunkTracker has
        // been stored yet, so the hook leaves the parameters null.
        assertNull(new Lightmap(Minecraft.getInstance()).extract().viaFabricPlusBedrock$lightmap());
        // The End has Java's lightmap
        assertNull(new Lightmap(joinBedrockWorld(Dimension.THE_END, 6000L)).extract().viaFabricPlusBedrock$lightmap());

        // A Java server: only when its own pack says it renders as Bedrock, in the dimension of the level
        final Minecraft client = Minecraft.getInstance();
        // Connects with a Java protocol version, so from here the connection is not Bedrock and
        // only a server pack can turn the Bedrock lightmap on.
        ConnectionUtil.connect("127.0.0.1:25565", ProtocolVersion.register(772, "1.21.8"));
        client.level = new WeatherLevel();
        // The level's dimension, not a tracker, picks the lighting here; in the Nether, level 0 is
        // 0.1 and the sky factor stays 1.0.
        client.level.setDimension(Level.NETHER);
        final Lightmap lightmap = new Lightmap(client);
        assertNull(lightmap.extract().viaFabricPlusBedrock$lightmap());
        // Correct content, but the pack source is DEFAULT rather than SERVER, so it is ignored.
        reload(client, PackSource.DEFAULT, Map.of("viabedrock:client_rendering.json", text(RENDERING)));
        assertNull(lightmap.extract().viaFabricPlusBedrock$lightmap());
        // The pack comes from the server, but its bedrock_protocol value differs from the accepted
        // one, so it is ignored.
        reload(client, PackSource.SERVER, Map.of("viabedrock:client_rendering.json", text("{\"format\": 1, \"bedrock_protocol\": 2194}")));
        assertNull(lightmap.extract().viaFabricPlusBedrock$lightmap());
        // Only a SERVER-source pack with the matching body enables the Bedrock lightmap.
        reload(client, PackSource.SERVER, Map.of("viabedrock:client_rendering.json", text(RENDERING)));
        final BedrockLightmapParameters nether = lightmap.extract().viaFabricPlusBedrock$lightmap();
        assertEquals(0.1F, nether.levels().at(0), 1.0E-6F);
        assertEquals(1.0F, nether.skyFactor());
    }

    @Test
    void cloudsUseTheBedrockPipelinesWhereBedrocksCloudFogApplies() {
        final Minecraft client = joinBedrockWorld(Dimension.OVERWORLD, 6000L);
        final MixinBedrockClouds hook = new MixinBedrockClouds() { };
        // The hook maps a pipeline to the one used for drawing; for clouds in clear weather it
        // returns a pipeline whose shaders are the Bedrock cloud shaders.
        final RenderPipeline clouds = (RenderPipeline) TestClient.callMixin(MixinBedrockClouds.class, "bedrockClouds", hook, RenderPipelines.CLOUDS);
        assertEquals(Identifier.parse("viafabricplus-bedrock:core/bedrock_clouds"), clouds.getShaders().vertex());
        // The order-independent transparency accumulate pipeline is replaced too; this one is
        // checked through its fragment shader.
        final RenderPipeline accumulate = RenderPipelines.OIT_CLOUDS.accumulatePipeline();
        assertEquals(Identifier.parse("viafabricplus-bedrock:core/bedrock_clouds"),
                ((RenderPipeline) TestClient.callMixin(MixinBedrockClouds.class, "bedrockClouds", hook, accumulate)).getShaders().fragment());

        // In the rain Java's clouds are drawn
        client.level.setRainLevel(1.0F);
        // With rain at 1.0 the hook returns the very same pipeline instance it was given.
        assertSame(RenderPipelines.CLOUDS, TestClient.callMixin(MixinBedrockClouds.class, "bedrockClouds", hook, RenderPipelines.CLOUDS));
    }

    private static byte[] png(final int width, final int height) {
        try {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A blank image; only its 80 by 20 size matters, matching source_width and
            // source_height in the scoreboard mapping.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
            return out.toByteArray();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Objective sidebar(final Component title) {
        final Scoreboard scoreboard = new Scoreboard();
        final Objective objective = scoreboard.addObjective("sidebar", title, null);
        // Alex's 7 outranks Steve's 5, so SIDEBAR_ORDER lists Alex first; the null arguments leave
        // display and number format unset.
        scoreboard.setScore("Steve", objective, 5, null, null);
        scoreboard.setScore("Alex", objective, 7, null, null);
        return objective;
    }

    @Test
    void sidebarTitlesMappedToAnImageAreDrawnAsThatImage() {
        final Minecraft client = TestClient.joinBedrock();
        // Inserts textures/ after the namespace and appends .png, giving
        // viabedrock:textures/scoreboard/ followed by the name and .png.
        final String texture = IMAGE.replace("viabedrock:", "viabedrock:textures/") + ".png";
        // The pack holds four files: the rendering marker, a mapping from the font to the texture
        // drawn at 40 by 10 from an 80 by 20 source, the PNG itself, and an empty font definition
        // for the font identifier.
        final Map<String, byte[]> pack = Map.of(
                "viabedrock:client_rendering.json", text(RENDERING),
                "viabedrock:scoreboard_ui.json", text("""
                        {"format": 1, "bedrock_protocol": 2193, "images": [{"font": "%s", "texture": "%s", "width": 40, "height": 10,
                          "offset_x": 0, "offset_y": 0, "row_height": 9, "source_width": 80, "source_height": 20, "keep_ratio": true}]}"""
                        .formatted(IMAGE, texture)),
                texture, png(80, 20),
                IMAGE.replace("viabedrock:", "viabedrock:font/") + ".json", text("{\"providers\": []}"));
        reload(client, PackSource.SERVER, pack);

        // The title is matched by its font: a single character styled with the mapped font
        // identifier.
        final Component title = Component.literal("\ue000").withStyle(style -> style.withFont(new FontDescription.Resource(Identifier.parse(IMAGE))));
        final GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(427, 240);
        // render returns true only when it has drawn the sidebar itself instead of leaving it to
        // vanilla.
        assertTrue(BedrockScoreboardRenderer.render(client, graphics, client.font, sidebar(title), SIDEBAR_ORDER));
        final GuiGraphicsExtractor.Blit image = graphics.blits.stream()
                .filter(blit -> blit.texture().toString().equals(texture)).findFirst().orElseThrow();
        // The drawn size is the mapping's width and height, 40 by 10, not the 80 by 20 source
        // size.
        assertEquals(40.0F, image.x1() - image.x0());
        assertEquals(10.0F, image.y1() - image.y0());
        // The image lies in the right half of the 427-wide screen and ends at or before its right
        // edge.
        assertTrue(image.x0() > 427 / 2.0F && image.x1() <= 427);
        // Only names and scores are drawn as text, in sidebar order; the title appears solely as
        // the image.
        assertEquals(List.of("Alex", "7", "Steve", "5"), graphics.texts);

        // Any other title is left to the vanilla sidebar, and so is every title once the pack no longer says Bedrock
        final GuiGraphicsExtractor plain = new GuiGraphicsExtractor(427, 240);
        // The same character without the mapped font is not recognized, so nothing is drawn here.
        assertFalse(BedrockScoreboardRenderer.render(client, plain, client.font, sidebar(Component.literal("\ue000")), SIDEBAR_ORDER));
        final Map<String, byte[]> withoutRendering = new LinkedHashMap<>(pack);
        withoutRendering.remove("viabedrock:client_rendering.json");
        // Same pack minus the rendering marker: even the mapped title now falls back to vanilla.
        reload(client, PackSource.SERVER, withoutRendering);
        assertFalse(BedrockScoreboardRenderer.render(client, plain, client.font, sidebar(title), SIDEBAR_ORDER));
        assertTrue(plain.blits.isEmpty() && plain.texts.isEmpty());
    }

    /**
     * Every name with the Bedrock prefix that appears anywhere in the program.
     */
    private static final Pattern BEDROCK_NAME = Pattern.compile("iris_bedrock_\\w+");
    /**
     * Captures the names declared as uniform, in or out variables; because declared names also
     * match BEDROCK_NAME, equal sets mean every used name is declared.
     */
    private static final Pattern DECLARATION = Pattern.compile("(?:uniform|in|out)\\s+\\w+\\s+(iris_bedrock_\\w+)\\s*;");

    private static Set<String> matches(final Pattern pattern, final String source, final int group) {
        final Matcher matcher = pattern.matcher(source);
        // A set, so a name used several times counts once.
        return matcher.results().map(result -> result.group(group)).collect(Collectors.toSet());
    }

    /// Iris's patch of a vanilla program: the Java alpha test as CommonTransformer writes it (through
    /// MixinIrisJavaAlphaTest), then VanillaTransformer's end (MixinIrisVanillaAlpha), parsed by glsl-transformer.
    private static String patch(final String shader, final VanillaParameters parameters) {
        // Stands in for the wrapped call to AlphaTest.toExpression: args[0] is the receiver and
        // the next three are its string arguments.
        final Operation<String> toExpression = args -> ((AlphaTest) args[0]).toExpression((String) args[1], (String) args[2], (String) args[3]);
        // A static hook, so no instance is passed. It receives a 0.1 cutoff, the alpha input, the
        // output variable and an indent, and returns the alpha test text with the Bedrock switch
        // wrapped around it.
        final String alphaTest = (String) TestClient.callMixin(MixinIrisJavaAlphaTest.class, "bedrock$javaAlpha", null,
                new AlphaTest(0.1F), "color.a", "fragColor", "    ", toExpression, parameters);
        final SingleASTTransformer<JobParameters> transformer = new SingleASTTransformer<>();
        // The transformation runs the VanillaTransformer hook on the parsed tree, as the end of
        // Iris's patch would.
        transformer.setTransformation((tree, root) -> TestClient.callMixin(MixinIrisVanillaAlpha.class, "bedrock$alphaInputs", null,
                transformer, tree, root, parameters, new CallbackInfo("transform", false)));
        // The ALPHA_TEST placeholder is replaced before parsing, so the parser sees the wrapped
        // alpha test as ordinary statements.
        return transformer.transform(shader.replace("ALPHA_TEST;", alphaTest));
    }

    @Test
    void irisProgramsDeclareTheBedrockAlphaTestTheyUse() {
        final String fragment = """
                #version 330 core
                uniform sampler2D Sampler0;
                in vec2 texCoord0;
                out vec4 fragColor;
                void main() {
                    vec4 color = texture(Sampler0, texCoord0);
                    ALPHA_TEST;
                    fragColor = color;
                }
                """;
        final String vertex = """
                #version 330 core
                in vec3 iris_Position;
                in vec2 iris_UV0;
                void main() {
                    gl_Position = vec4(iris_Position, 1.0);
                }
                """;
        final String patched = patch(fragment, new VanillaParameters(PatchShaderType.FRAGMENT, new ShaderAttributeInputs(true), false, false, false));
        // Every Bedrock name the program uses is declared, the wrapped Java alpha test's switch among them
        assertTrue(patched.contains("iris_bedrock_AlphaEnabled == 0"));
        assertTrue(patched.contains("uniform int iris_bedrock_AlphaEnabled;"));
        assertEquals(matches(BEDROCK_NAME, patched, 0), matches(DECLARATION, patched, 1));
        // Parsing the patched output again with the identity transformation throws if the patch
        // produced GLSL that glsl-transformer cannot read.
        new SingleASTTransformer<>(SingleASTTransformer.IDENTITY_TRANSFORMATION).transform(patched);
        // The vertex stage hands the fragment stage the texture position it reads
        final String patchedVertex = patch(vertex, new VanillaParameters(PatchShaderType.VERTEX, new ShaderAttributeInputs(true), false, false, false));
        // The vertex stage's out declaration must match the fragment stage's in declaration by
        // type and name, or the two stages would not link.
        assertTrue(patchedVertex.contains("out vec2 iris_bedrock_SourceUv;") && patched.contains("in vec2 iris_bedrock_SourceUv;"));

        // Clouds and programs with a geometry stage keep Java's alpha test and get nothing of Bedrock's
        for (final VanillaParameters unsupported : List.of(
                new VanillaParameters(PatchShaderType.FRAGMENT, new ShaderAttributeInputs(true), false, false, true),
                new VanillaParameters(PatchShaderType.FRAGMENT, new ShaderAttributeInputs(true), true, false, false))) {
            // Neither the switch nor any other Bedrock name may appear in these programs.
            assertFalse(patch(fragment, unsupported).contains("iris_bedrock_"));
        }
    }
}
