/*
 * Adds Bedrock's tick delay field and execute-on-first-tick toggle to the vanilla command block
 * edit screen, on a Bedrock connection that can send CommandBlockEditPayload. addExtraControls
 * creates both widgets and init moves the done and cancel buttons below them. The first updateGui
 * after that loads the block entity's values, and populateAndSendPacket sends every setting as one
 * payload in place of the vanilla packet. The delay field stays null when the controls are never
 * added, and the init, updateGui, render and send hooks return to vanilla behaviour in that case.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.inventory;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockCommandBlockSettings;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.screen.CommandBlockEditPayload;
import com.viaversion.viaversion.api.minecraft.BlockPosition;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractCommandBlockEditScreen;
import net.minecraft.client.gui.screens.inventory.CommandBlockEditScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.raphimc.viabedrock.api.model.CommandBlockEdit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CommandBlockEditScreen.class)
public abstract class MixinBedrockCommandBlockScreen extends AbstractCommandBlockEditScreen {
    @Shadow
    private CommandBlockEntity autoCommandBlock;

    @Shadow
    private CommandBlockEntity.Mode mode;

    @Shadow
    private boolean conditional;

    @Shadow
    private boolean autoexec;

    /**
     * Null until addNativeControls adds the widgets; the other hooks check it to tell whether the
     * Bedrock controls exist.
     */
    @Unique
    private EditBox viaFabricPlusBedrock$tickDelay;

    @Unique
    private CycleButton<Boolean> viaFabricPlusBedrock$firstTick;

    /**
     * Set after the first load from the block entity, so later updateGui calls do not overwrite
     * what the user typed.
     */
    @Unique
    private boolean viaFabricPlusBedrock$initialized;

    /**
     * Last accepted delay text, which the responder restores when new input is rejected.
     */
    @Unique
    private String viaFabricPlusBedrock$validDelay = "0";

    @Inject(method = "addExtraControls", at = @At("TAIL"))
    private void addNativeControls(final CallbackInfo ci) {
        // Both a Bedrock connection and a registered payload channel are needed; otherwise no
        // widgets are added and the screen stays vanilla.
        if (!BedrockInputPermissions.isBedrockConnection()
            || !ClientPlayNetworking.canSend(CommandBlockEditPayload.TYPE)) {
            return;
        }

        final IBedrockCommandBlockSettings settings = (IBedrockCommandBlockSettings) this.autoCommandBlock;
        // When addExtraControls runs again on a screen that already has the widgets, the typed
        // values are kept instead of being reloaded from the block entity.
        final String delay = this.viaFabricPlusBedrock$tickDelay == null
            ? Integer.toString(settings.viaFabricPlusBedrock$tickDelay())
            : this.viaFabricPlusBedrock$tickDelay.getValue();
        final boolean first = this.viaFabricPlusBedrock$firstTick == null
            ? settings.viaFabricPlusBedrock$executeOnFirstTick()
            : this.viaFabricPlusBedrock$firstTick.getValue();

        this.viaFabricPlusBedrock$tickDelay = this.addRenderableWidget(new EditBox(
            this.font,
            this.width / 2 - 150,
            200,
            100,
            20,
            Component.translatable("command_block.viafabricplus.tick_delay")
        ));
        // Ten characters is enough for 2147483647, but "9999999999" still overflows; parseInt then
        // throws, validDelay returns false, and the text is reverted.
        this.viaFabricPlusBedrock$tickDelay.setMaxLength(10);
        // Set before the responder is installed, so the first revert goes back to the starting
        // value.
        this.viaFabricPlusBedrock$validDelay = delay;
        this.viaFabricPlusBedrock$tickDelay.setResponder(value -> {
            // Empty text is accepted while typing and is sent as 0. Text such as "-3" or "1a"
            // fails the check and is replaced by the last valid text.
            if (value.isEmpty() || validDelay(value)) {
                this.viaFabricPlusBedrock$validDelay = value;
            } else {
                // The restored text was accepted earlier, so when it passes through the responder
                // again it is accepted and does not loop.
                this.viaFabricPlusBedrock$tickDelay.setValue(this.viaFabricPlusBedrock$validDelay);
            }
        });
        // Setting the value after the responder is attached passes the starting value through the
        // same check.
        this.viaFabricPlusBedrock$tickDelay.setValue(delay);

        // The change callback does nothing; the toggle's value is read directly when the edit is
        // sent.
        this.viaFabricPlusBedrock$firstTick = this.addRenderableWidget(CycleButton.booleanBuilder(
                Component.translatable("options.on"),
                Component.translatable("options.off"),
                first
            )
            .create(
                this.width / 2 - 40,
                200,
                190,
                20,
                Component.translatable("command_block.viafabricplus.first_tick"),
                (button, value) -> {
                }
            ));
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void leaveRoomForNativeControls(final CallbackInfo ci) {
        // Without Bedrock controls the vanilla button layout stays.
        if (this.viaFabricPlusBedrock$tickDelay == null) {
            return;
        }
        // The delay field sits at y 200 with height 20, so its bottom is 220 and the buttons need
        // y 232. Math.max only ever moves them down, never up.
        final int actionsY = Math.max(this.doneButton.getY(), this.viaFabricPlusBedrock$tickDelay.getBottom() + 12);
        this.doneButton.setY(actionsY);
        this.cancelButton.setY(actionsY);
    }

    @Unique
    private static boolean validDelay(final String value) {
        try {
            // The explicit "-" test matters because parseInt turns "-0" into 0, which would
            // otherwise pass the >= 0 check.
            return !value.startsWith("-") && Integer.parseInt(value) >= 0;
        } catch (final NumberFormatException invalid) {
            return false;
        }
    }

    @Inject(method = "updateGui", at = @At("TAIL"))
    private void refreshNativeSettings(final CallbackInfo ci) {
        // Only the first updateGui after the controls exist copies the block entity's delay and
        // first-tick values.
        if (this.viaFabricPlusBedrock$tickDelay == null || this.viaFabricPlusBedrock$initialized) {
            return;
        }
        final IBedrockCommandBlockSettings settings = (IBedrockCommandBlockSettings) this.autoCommandBlock;
        this.viaFabricPlusBedrock$tickDelay.setValue(Integer.toString(settings.viaFabricPlusBedrock$tickDelay()));
        this.viaFabricPlusBedrock$firstTick.setValue(settings.viaFabricPlusBedrock$executeOnFirstTick());
        this.viaFabricPlusBedrock$initialized = true;
    }

    @Inject(method = "populateAndSendPacket", at = @At("HEAD"), cancellable = true)
    private void sendNativeEdit(final CallbackInfo ci) {
        // On a non-Bedrock connection, or without the Bedrock controls, the vanilla packet is
        // sent.
        if (!BedrockInputPermissions.isBedrockConnection() || this.viaFabricPlusBedrock$tickDelay == null) {
            return;
        }
        final BlockPos position = this.autoCommandBlock.getBlockPos();
        final String delay = this.viaFabricPlusBedrock$tickDelay.getValue();
        // The mode is sent as its enum ordinal. The delay text is either empty, sent as 0, or text
        // the responder accepted, so parseInt gets only digits that fit an int.
        ClientPlayNetworking.send(new CommandBlockEditPayload(new CommandBlockEdit(
            new BlockPosition(position.getX(), position.getY(), position.getZ()),
            this.commandEdit.getValue(),
            this.mode.ordinal(),
            this.autoCommandBlock.getCommandBlock().isTrackOutput(),
            this.conditional,
            this.autoexec,
            delay.isEmpty() ? 0 : Integer.parseInt(delay),
            this.viaFabricPlusBedrock$firstTick.getValue()
        )));
        // Cancelling stops vanilla from also sending its own command block packet.
        ci.cancel();
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        // The label is drawn after super, so it lies on top of the screen, at y 189 just above the
        // delay field at y 200.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        if (this.viaFabricPlusBedrock$tickDelay != null) {
            graphics.text(
                this.font,
                Component.translatable("command_block.viafabricplus.tick_delay"),
                this.width / 2 - 150,
                189,
                0xffa0a0a0,
                false
            );
        }
    }
}
