/*
 * Keeps one NativeBlockView for the whole client, fills it on the game thread and answers
 * block-name, fluid and particle-world lookups from it. accept and clear pass their work to
 * Minecraft.execute. A generation counter raised by clear makes tasks queued before the clear do
 * nothing. Whenever the client's level object changes, the tracked data is cleared so that a new
 * level never reads blocks left over from the previous one.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.raphimc.viabedrock.api.model.NativeBlockIdentifiers;
import net.raphimc.viabedrock.api.model.NativeBlockView;

public final class BedrockNativeBlocks {
    private static final NativeBlockView VIEW = new NativeBlockView();
    private static final BedrockNativeBlockUpdates UPDATES = new BedrockNativeBlockUpdates(VIEW);
    /**
     * Holds the level that the view's data belongs to; fluidState answers only for this exact
     * object.
     */
    private static volatile ClientLevel level;
    /**
     * Both are volatile because accept and clear read them before handing work to the game thread.
     */
    private static volatile long generation;

    private BedrockNativeBlocks() {
    }

    public static void accept(final Connection connection, final NativeBlockIdentifiers message) {
        final Minecraft minecraft = Minecraft.getInstance();
        // The generation is captured on arrival, so a clear() that runs between arrival and
        // execution makes this task skip.
        final long receivedGeneration = generation;
        minecraft.execute(() -> {
            final ClientPacketListener listener = minecraft.getConnection();
            // The message is also dropped if its connection has closed or is no longer the
            // client's active one.
            if (receivedGeneration != generation || minecraft.level == null
                || !connection.isConnected() || listener == null
                || listener.getConnection() != connection) {
                return;
            }
            synchronizeLevel(minecraft);
            final BedrockNativeBlockUpdates.SectionRange dirty = UPDATES.accept(message);
            if (dirty == null) return;
            // A Section marks sections dirty only if the client already holds that chunk. Any
            // other message that yields a range always marks it.
            if (!(message instanceof final NativeBlockIdentifiers.Section section)
                || minecraft.level.hasChunk(section.chunkX(), section.chunkZ())) {
                minecraft.level.setSectionRangeDirty(
                    dirty.minX(), dirty.minY(), dirty.minZ(), dirty.maxX(), dirty.maxY(), dirty.maxZ()
                );
            }
        });
    }

    public static void clear() {
        final Minecraft minecraft = Minecraft.getInstance();
        // Raising the generation before scheduling voids the accept tasks already queued. If
        // clear() is called twice, only the task of the later call resets the state.
        final long clearedGeneration = ++generation;
        minecraft.execute(() -> {
            if (generation != clearedGeneration) return;
            UPDATES.clear();
            level = null;
        });
    }

    public static NativeBlockIdentifiers.Name state(
        final int worldX,
        final int worldY,
        final int worldZ,
        final int layer
    ) {
        final Minecraft minecraft = Minecraft.getInstance();
        // Calling synchronizeLevel first keeps a lookup from reading data left from a previous
        // level.
        synchronizeLevel(minecraft);
        return VIEW.state(worldX, worldY, worldZ, layer);
    }

    public static FluidState fluidState(final Level owner, final int x, final int y, final int z) {
        // A null result means this code has no native fluid for the level, either because it is
        // another level or because the view holds nothing there.
        if (owner == null || owner != level) return null;
        return decodeFluid(VIEW.fluidJavaId(x, y, z));
    }

    static FluidState decodeFluid(final Integer javaId) {
        if (javaId == null) return null;
        // A Java id of -1 stands for no fluid and maps to the empty fluid state, which is
        // different from a null (unknown) result.
        if (javaId == -1) return Fluids.EMPTY.defaultFluidState();
        final BlockState state = Block.BLOCK_STATE_REGISTRY.byId(javaId);
        if (state == null) return null;
        final FluidState fluid = state.getFluidState();
        // Only water and lava, still or flowing, are returned; any other fluid state counts as
        // unknown.
        if (fluid.getType() != Fluids.WATER && fluid.getType() != Fluids.FLOWING_WATER
            && fluid.getType() != Fluids.LAVA && fluid.getType() != Fluids.FLOWING_LAVA) return null;
        return fluid;
    }

    static BedrockParticleBlocks.World world() {
        final Minecraft minecraft = Minecraft.getInstance();
        synchronizeLevel(minecraft);
        // The view's block lookup is handed out as the particle World callback, and null is
        // returned until the view reports itself ready.
        return VIEW.ready() ? VIEW::block : null;
    }

    private static void synchronizeLevel(final Minecraft minecraft) {
        // Levels are compared by identity, so switching to a new ClientLevel object clears
        // everything even within the same connection.
        if (level == minecraft.level) return;
        UPDATES.clear();
        level = minecraft.level;
    }
}
