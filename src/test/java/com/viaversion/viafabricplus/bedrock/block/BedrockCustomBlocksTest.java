/*
 * Each test joins a Bedrock test client, loads a server pack of custom block JSON through a
 * reload, and then reads back what BedrockCustomBlocks.current, BedrockCustomCulling.visible and
 * the fence mixin's handlers return. The pack JSON is keyed by each block's numeric default-state
 * id, filled into the "%d" placeholders. The after-each step disconnects the client and runs
 * MixinCustomBlockConnection's clearing handler itself, so one test's pack data cannot reach the
 * next. The fence test compares each mixin shape with the vanilla shape, first on a Bedrock
 * connection and then after switching to a Java protocol.
 */
package com.viaversion.viafabricplus.bedrock.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.block.MixinBedrockFenceShapes;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.block.MixinCustomBlockConnection;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;
import com.viaversion.viafabricplus.util.network.ConnectionUtil;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CrossCollisionBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.raphimc.viabedrock.api.model.CustomBlockCulling;
import net.raphimc.viabedrock.api.model.CustomBlockCulling.Condition;
import net.raphimc.viabedrock.api.model.CustomBlockCulling.Rule;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Custom block shapes, light and face culling from the server's pack, and Bedrock fence shapes. The host applies no
/// mixin: the state's shapes are what MixinCustomBlockState hands back (BedrockCustomBlocks.current), faces are culled
/// as MixinCustomBlockCulling asks, and the reload listener MixinCustomBlockResources registers is told of each reload.
class BedrockCustomBlocksTest {
    /**
     * Two plain full-cube blocks that differ only in their state id, so the pack can describe one
     * and leave the other undescribed.
     */
    private static final Block GLASS = new Block(Shapes.block());
    private static final Block OTHER = new Block(Shapes.block());
    private static final Block FENCE = new FenceBlock(BlockBehaviour.Properties.of());
    /**
     * Culls the east face only when the neighbour there is the same block; EAST_OPAQUE is the rule
     * the tests show being met by an opaque full neighbour such as stone.
     */
    private static final Rule EAST_SAME_BLOCK = new Rule(CustomBlockCulling.Direction.EAST, Condition.SAME_BLOCK, false);
    private static final Rule EAST_OPAQUE = new Rule(CustomBlockCulling.Direction.EAST, Condition.SAME_BLOCK_PERMUTATION, true);

    /**
     * Runs after every test. The anonymous subclass only supplies an instance for the mixin
     * handler to be invoked on.
     */
    @AfterEach
    void disconnect() {
        Minecraft.getInstance().disconnect();
        TestClient.callMixin(MixinCustomBlockConnection.class, "clearCustomBlockProperties", new MixinCustomBlockConnection() { },
                new DisconnectionDetails(Component.literal("left")), new CallbackInfo("onDisconnect", false));
    }

    /**
     * The id written as the JSON key, for example "{\"%d\": ...}".formatted(id(GLASS)).
     */
    private static int id(final Block block) {
        return Block.getId(block.defaultBlockState());
    }

    /// A resource reload with the server's pack on top, telling the listener MixinCustomBlockResources registers.
    private static void reload(final Minecraft client, final PackSource source, final String... pathsAndJson) {
        // Arguments come in pairs: an even index holds a resource path and the next index holds
        // its JSON, so four arguments give two files. An odd count fails on the missing i + 1.
        // LinkedHashMap keeps the pairs in the order they were given.
        final Map<Identifier, byte[]> files = new LinkedHashMap<>();
        for (int i = 0; i < pathsAndJson.length; i += 2) {
            files.put(Identifier.parse(pathsAndJson[i]), pathsAndJson[i + 1].getBytes(StandardCharsets.UTF_8));
        }
        // The given PackSource decides whether the custom block data is read: the DEFAULT reload
        // below is ignored, while SERVER packs are read.
        client.reloadResourcePacks(List.of(new PackResources(new PackLocationInfo("server", source), files)));
        // Runs the listener by hand after the reload, so the parsed blocks reflect the pack that
        // was just loaded.
        new BedrockCustomBlockResources().reload(client.getResourceManager());
    }

    private static boolean visible(final Minecraft client, final BlockPos pos, final Block block, final Rule rule) {
        // Checks the block at pos against a single culling rule, with the neighbour read from the
        // client's level.
        return BedrockCustomCulling.visible(client.level, pos, block.defaultBlockState(), List.of(rule));
    }

    @Test
    void serverPackShapesLightsAndCullsCustomBlocks() {
        final Minecraft client = TestClient.joinBedrock();
        reload(client, PackSource.SERVER,
                "viabedrock:custom_blocks.json", """
                        {"%d": {"collision_boxes": [[0, 0, 0, 1, 0.5, 1]], "selection_boxes": [[0.25, 0, 0.25, 0.75, 0.5, 0.75]],
                                "random_offset": {"y": {"min": 0.125, "max": 0.125}}, "light_emission": 12}}""".formatted(id(GLASS)),
                "viabedrock:block_culling.json", """
                        {"%d": {"identifier": "test:glass"}}""".formatted(id(GLASS)));

        final BlockPos pos = new BlockPos(3, 64, -7);
        final BedrockCustomBlocks.Visual visual = BedrockCustomBlocks.current(GLASS.defaultBlockState());
        // The y offset has min equal to max (0.125), so every position gets the same offset, here
        // (3, 64, -7).
        assertEquals(new Vec3(0.0, 0.125, 0.0), visual.offset(pos));
        // Collision, outline and camera shapes are the pack's boxes where the block is drawn, in the block's own space
        assertEquals(List.of(new AABB(0, 0.125, 0, 1, 0.625, 1)), visual.collision(pos).toAabbs());
        // The selection box 0.25..0.75 keeps its x and z, and its y range 0..0.5 is lifted by the
        // 0.125 offset to 0.125..0.625.
        assertEquals(List.of(new AABB(0.25, 0.125, 0.25, 0.75, 0.625, 0.75)), visual.selection(pos).toAabbs());
        // The camera shape here is the collision box, not the smaller selection box.
        assertEquals(List.of(new AABB(0, 0.125, 0, 1, 0.625, 1)), visual.camera(pos).toAabbs());
        assertEquals(12, visual.definition().lightEmission());
        // The pack gives no dampening, so the value is zero, and it gives no occlusion data
        // either.
        assertEquals(0, visual.definition().lightDampening());
        assertTrue(visual.occlusion().isEmpty());
        // A block absent from the pack has no custom visual at all.
        assertNull(BedrockCustomBlocks.current(OTHER.defaultBlockState()));

        // A face with a same-block rule is hidden by the same block beside it only
        client.level.setBlock(pos.relative(Direction.EAST), GLASS.defaultBlockState(), 3);
        assertFalse(visible(client, pos, GLASS, EAST_SAME_BLOCK));
        client.level.setBlock(pos.relative(Direction.EAST), OTHER.defaultBlockState(), 3);
        assertTrue(visible(client, pos, GLASS, EAST_SAME_BLOCK));

        // Leaving the server forgets the pack's blocks before the next server
        disconnect();
        TestClient.joinBedrock();
        assertNull(BedrockCustomBlocks.current(GLASS.defaultBlockState()));
        client.level.setBlock(pos.relative(Direction.EAST), GLASS.defaultBlockState(), 3);
        // The same GLASS neighbour that hid the face before the disconnect no longer does, so the
        // same-block check depends on the culling entries the disconnect cleared.
        assertTrue(visible(client, pos, GLASS, EAST_SAME_BLOCK));
    }

    @Test
    void facesAreCulledAgainstWhatTheServerSaysIsOpaque() {
        final Minecraft client = TestClient.joinBedrock();
        // OTHER is a full box marked non-occluding. The two blocks get different permutations, "a"
        // and "b", so neither counts as the other's permutation.
        reload(client, PackSource.SERVER,
                "viabedrock:custom_blocks.json", """
                        {"%d": {"collision_boxes": [[0, 0, 0, 1, 1, 1]], "occluding": false}}""".formatted(id(OTHER)),
                "viabedrock:block_culling.json", """
                        {"%d": {"permutation": "a"}, "%d": {"permutation": "b"}}""".formatted(id(GLASS), id(OTHER)));
        final BlockPos pos = new BlockPos(0, 64, 0);

        // A full Java block hides the face; a custom block the pack calls non-occluding does not, though its Java state is full
        client.level.setBlock(pos.relative(Direction.EAST), Blocks.STONE.defaultBlockState(), 3);
        // Stone is a full Java block outside the pack, and it hides the east face.
        assertFalse(visible(client, pos, GLASS, EAST_OPAQUE));
        client.level.setBlock(pos.relative(Direction.EAST), OTHER.defaultBlockState(), 3);
        assertTrue(visible(client, pos, GLASS, EAST_OPAQUE));

        // Only the server's pack is read
        client.level.setBlock(pos.relative(Direction.EAST), GLASS.defaultBlockState(), 3);
        // A DEFAULT-source pack that would give GLASS an identifier. If it were read, the GLASS
        // neighbour would hide the face as in the first test.
        reload(client, PackSource.DEFAULT,
                "viabedrock:block_culling.json", """
                        {"%d": {"identifier": "test:glass"}}""".formatted(id(GLASS)));
        assertTrue(visible(client, pos, GLASS, EAST_SAME_BLOCK));
    }

    @Test
    void offsetCustomBlocksReachingTheNextCellHaveLargeCollision() {
        final Minecraft client = TestClient.joinBedrock();
        // The x offset runs from 0 to 0.5 in 2 steps, so a full-width box can extend up to half a
        // block into the east neighbour's cell.
        reload(client, PackSource.SERVER, "viabedrock:custom_blocks.json", """
                {"%d": {"collision_boxes": [[0, 0, 0, 1, 1, 1]], "random_offset": {"x": {"min": 0, "max": 0.5, "steps": 2}}}}"""
                .formatted(id(GLASS)));

        // Pushed up to half a block east, the box reaches into the next cell: the collision search must not skip it there
        assertTrue(BedrockCustomBlocks.current(GLASS.defaultBlockState()).largeCollision());
    }

    /// The shape the game gets from the fence: the mixin's when it sets one, else the vanilla one.
    private static VoxelShape fenceShape(final String handler, final BlockState state, final BlockPos pos, final VoxelShape vanilla) {
        // The handler's name doubles as the callback's name; the callback is made cancellable so
        // the handler can set a return value.
        final CallbackInfoReturnable<VoxelShape> cir = new CallbackInfoReturnable<>(handler, true);
        TestClient.callMixin(MixinBedrockFenceShapes.class, handler, new MixinBedrockFenceShapes() { },
                state, Minecraft.getInstance().level, pos, CollisionContext.empty(), cir);
        // A handler that does not cancel leaves the vanilla shape in place.
        return cir.isCancelled() ? cir.getReturnValue() : vanilla;
    }

    /**
     * Tests the point against each box of the shape separately.
     */
    private static boolean contains(final VoxelShape shape, final double x, final double y, final double z) {
        return shape.toAabbs().stream().anyMatch(box -> box.contains(new Vec3(x, y, z)));
    }

    @Test
    void fencesTakeBedrockShapesOnBedrockServers() {
        final Minecraft client = TestClient.joinBedrock();
        // The fence is connected to the north and the east, so each shape has a post and two bars.
        final BlockState fence = FENCE.defaultBlockState().setValue(CrossCollisionBlock.NORTH, true).setValue(CrossCollisionBlock.EAST, true);
        final BlockPos pos = new BlockPos(5, 64, 9);
        // The vanilla shapes are taken before any handler runs; they are both the fallback and the
        // Java-server expectation.
        final VoxelShape vanillaCollision = fence.getCollisionShape(client.level, pos);
        final VoxelShape vanillaOutline = fence.getShape(client.level, pos);

        // Bedrock: 1.5 high bars as wide as the post; the outline and the camera's box span the post and both bars
        final VoxelShape collision = fenceShape("bedrockCollision", fence, pos, vanillaCollision);
        assertEquals(1.5, collision.bounds().maxY);
        // The point (0.4, 1.4, 0.1) lies inside the north bar above one block's height and within
        // the post's width.
        assertTrue(contains(collision, 0.4, 1.4, 0.1));
        // The point (0.9, 0.5, 0.1) sits in the north-east corner, outside both bars, so the bars
        // are not full-width.
        assertFalse(contains(collision, 0.9, 0.5, 0.1));
        final VoxelShape outline = fenceShape("bedrockOutline", fence, pos, vanillaOutline);
        // A single box runs from the post (x 0.375) out to the east edge and from the north edge
        // to the post (z 0.625), one block high.
        assertEquals(List.of(new AABB(0.375, 0, 0, 1, 1, 0.625)), outline.toAabbs());
        // The vanilla fallback passed here is never used, because the camera handler sets its own
        // shape, equal to the outline.
        assertEquals(outline.toAabbs(), fenceShape("bedrockCamera", fence, pos, vanillaCollision).toAabbs());

        // Java server: the vanilla shapes stay
        ConnectionUtil.connect("127.0.0.1:25565", ProtocolVersion.register(772, "1.21.8"));
        // Once the client is on Java protocol 772, the handlers do not cancel and the vanilla
        // shapes come back unchanged.
        assertEquals(vanillaCollision.toAabbs(), fenceShape("bedrockCollision", fence, pos, vanillaCollision).toAabbs());
        assertEquals(vanillaOutline.toAabbs(), fenceShape("bedrockOutline", fence, pos, vanillaOutline).toAabbs());
        // The vanilla collision has no bar at the point where the Bedrock collision had one.
        assertFalse(contains(vanillaCollision, 0.4, 1.4, 0.1));
    }
}
