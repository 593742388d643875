/*
 * Checks three Bedrock behaviours reached through mixins and helpers. An empty bucket is aimed at
 * a source block along the view ray. The Bedrock command block fields are kept when block data
 * loads. The Bedrock edit payload is sent when the command block screen's Done runs. Mixin
 * handlers are called directly through TestClient.callMixin, with anonymous subclasses of the
 * mixin classes as their targets, and the fields of those targets are set by reflection.
 */
package com.viaversion.viafabricplus.bedrock.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.viaversion.viafabricplus.bedrock.TestClient;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockCommandBlockSettings;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.block.MixinBedrockCommandBlockSettings;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory.MixinBedrockCommandBlockScreen;
import com.viaversion.viafabricplus.bedrock.screen.CommandBlockEditPayload;
import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.lang.reflect.Field;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractCommandBlockEditScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.BaseCommandBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.raphimc.viabedrock.api.model.CommandBlockEdit;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class BedrockInventoryTest {

    /**
     * Looks the field up on MixinBedrockCommandBlockScreen itself, because getDeclaredField does
     * not see fields inherited by the anonymous subclasses passed as targets. The fields are
     * private, so setAccessible is needed.
     */
    private static void set(final Object target, final String field, final Object value) throws ReflectiveOperationException {
        final Field declared = MixinBedrockCommandBlockScreen.class.getDeclaredField(field);
        declared.setAccessible(true);
        declared.set(target, value);
    }

    /// What MixinBucketInteraction does with an empty bucket in hand: aim along the view, up to the reach.
    private static BlockHitResult aimedSource(final Minecraft client) {
        final Vec3 eye = client.player.getEyePosition();
        // The ray runs from the eye to the eye plus the view vector scaled by the block
        // interaction range, so a source block beyond reach is not found.
        final Vec3 end = eye.add(client.player.getViewVector(1.0F).scale(client.player.blockInteractionRange()));
        return BedrockBucketInteraction.sourceHit(client.player.level(), eye, end, CollisionContext.of(client.player));
    }

    @Test
    void bucketOnABedrockSourceUsesTheSourceBlock() {
        final Minecraft client = TestClient.joinBedrock();
        client.player.setPos(0.5, 64.0, 0.5);
        // Yaw 0 faces +Z and pitch 29 tilts the view down. From the standing eye near y 65.62 the
        // ray crosses z 2 near y 64.8, inside the block at (0, 64, 2). It crosses z 1 near y 65.3.
        client.player.setRot(0.0F, 29.0F);
        // With no source block along the ray, the helper returns null.
        assertNull(aimedSource(client));

        client.level.setBlock(new BlockPos(0, 64, 2), Blocks.WATER.defaultBlockState(), 3);
        final BlockHitResult hit = aimedSource(client);
        assertNotNull(hit);
        assertEquals(new BlockPos(0, 64, 2), hit.getBlockPos());
        client.gameMode.useItemOn(client.player, InteractionHand.MAIN_HAND, hit);
        assertEquals(new BlockPos(0, 64, 2), assertInstanceOf(ServerboundUseItemOnPacket.class, client.sentPackets().getLast()).hitResult().getBlockPos());

        // A solid block in front hides the source
        client.level.setBlock(new BlockPos(0, 65, 1), Blocks.STONE.defaultBlockState(), 3);
        // At z 1 the ray is near y 65.3, inside the stone at (0, 65, 1), so the water behind it is
        // not returned.
        assertNull(aimedSource(client));
    }

    @Test
    void commandBlockKeepsItsBedrockFields() {
        // An empty anonymous subclass gives an instance of the mixin class. It serves as the
        // handler's target and is read back through IBedrockCommandBlockSettings.
        final MixinBedrockCommandBlockSettings settings = new MixinBedrockCommandBlockSettings() { };
        TestClient.callMixin(MixinBedrockCommandBlockSettings.class, "retainNativeSettings", settings,
                new TagValueInput(Map.of("TickDelay", 40, "ExecuteOnFirstTick", true)), new CallbackInfo("loadAdditional", false));
        assertEquals(40, ((IBedrockCommandBlockSettings) settings).viaFabricPlusBedrock$tickDelay());
        assertTrue(((IBedrockCommandBlockSettings) settings).viaFabricPlusBedrock$executeOnFirstTick());
        TestClient.callMixin(MixinBedrockCommandBlockSettings.class, "retainNativeSettings", settings,
                new TagValueInput(Map.of("TickDelay", -5)), new CallbackInfo("loadAdditional", false));
        // The second load replaces both values: the negative delay ends as 0 and the absent
        // ExecuteOnFirstTick as false. Nothing from the first load survives.
        assertEquals(0, ((IBedrockCommandBlockSettings) settings).viaFabricPlusBedrock$tickDelay());
        assertFalse(((IBedrockCommandBlockSettings) settings).viaFabricPlusBedrock$executeOnFirstTick());

        // Digits are accepted as a delay, while a minus sign or a trailing letter makes the text
        // invalid.
        assertEquals(true, TestClient.callMixin(MixinBedrockCommandBlockScreen.class, "validDelay", null, "12"));
        assertEquals(false, TestClient.callMixin(MixinBedrockCommandBlockScreen.class, "validDelay", null, "-1"));
        assertEquals(false, TestClient.callMixin(MixinBedrockCommandBlockScreen.class, "validDelay", null, "1x"));
    }

    @Test
    void doneOnTheCommandBlockScreenSendsTheBedrockEdit() throws ReflectiveOperationException {
        final Minecraft client = TestClient.joinBedrock();
        final CommandBlockEntity block = new CommandBlockEntity(new BlockPos(1, 2, 3), CommandBlockEntity.Mode.AUTO, false);
        // populateAndSendPacket is emptied so the vanilla send does nothing. getCommandBlock hands
        // back the block entity's command block for the handler to read.
        final MixinBedrockCommandBlockScreen screen = new MixinBedrockCommandBlockScreen() {
            @Override
            public BaseCommandBlock getCommandBlock() {
                return block.getCommandBlock();
            }

            @Override
            protected void populateAndSendPacket() {
            }
        };
        client.gui.setScreen(screen);
        // The command text box is a field of the vanilla AbstractCommandBlockEditScreen, not of
        // the mixin, so it is reached on that class rather than through set.
        final Field command = AbstractCommandBlockEditScreen.class.getDeclaredField("commandEdit");
        command.setAccessible(true);
        ((EditBox) command.get(screen)).setValue("say hi");
        set(screen, "autoCommandBlock", block);
        set(screen, "mode", CommandBlockEntity.Mode.AUTO);
        set(screen, "conditional", true);
        set(screen, "autoexec", false);
        // The handler reads the delay as text from this box and the first-tick flag from the cycle
        // button, whose initial value is true.
        final EditBox delay = new EditBox(client.font, 0, 0, 100, 20, Component.literal("delay"));
        delay.setValue("20");
        set(screen, "viaFabricPlusBedrock$tickDelay", delay);
        set(screen, "viaFabricPlusBedrock$firstTick", CycleButton.booleanBuilder(Component.literal("on"), Component.literal("off"), true)
                .create(0, 0, 100, 20, Component.literal("first"), (button, value) -> { }));

        final CallbackInfo done = new CallbackInfo("populateAndSendPacket", true);
        // The handler cancels the vanilla send and posts a CommandBlockEditPayload built from the
        // screen. It carries position (1, 2, 3), the command text, track output from the command
        // block, conditional true, auto false, delay 20 parsed from "20", and first tick true.
        TestClient.callMixin(MixinBedrockCommandBlockScreen.class, "sendNativeEdit", screen, done);
        assertTrue(done.isCancelled());
        assertEquals(new CommandBlockEditPayload(new CommandBlockEdit(new BlockPosition(1, 2, 3), "say hi", 1, block.getCommandBlock().isTrackOutput(),
                true, false, 20, true)), client.sent().getLast());
    }
}
