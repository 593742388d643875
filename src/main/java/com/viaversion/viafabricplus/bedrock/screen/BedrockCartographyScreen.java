/*
 * Shows a cartography table whose first three slots are moved to fixed places, with a preview
 * image chosen by the server's state and an editable output name. Typing in the name field sends a
 * rename packet and records the edit in a CartographyNameSynchronization. Server states arrive
 * through accept, which rewrites the field only when that synchronization's acknowledge returns
 * true. The syncing flag keeps text written by show from being sent back to the server as a
 * rename.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockCartographyImages;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockSlotPosition;
import com.viaversion.viafabricplus.bedrock.inventory.CartographyNameSynchronization;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundRenameItemPacket;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.CartographyTableMenu;
import net.raphimc.viabedrock.api.model.CartographyState;

/// The Bedrock cartography table: map and material on the left, the preview the server names in the middle, the
/// result on the right, and the output map's name above it.
public final class BedrockCartographyScreen extends AbstractContainerScreen<CartographyTableMenu> {
    /// Bedrock's places of the map, material and result slots.
    private static final int[][] SLOTS = {{20, 26}, {20, 62}, {146, 44}};
    /**
     * Offset of the preview square from the screen's top-left corner and its side length, in GUI
     * pixels; init also places the name field from PREVIEW_X, with a width of 66 + 40 = 106.
     */
    private static final int PREVIEW_X = 52;
    private static final int PREVIEW_Y = 28;
    private static final int PREVIEW_SIZE = 66;
    private final BedrockCartographyImages images = new BedrockCartographyImages();
    private final CartographyNameSynchronization names;
    /**
     * Latest state from the server; it starts as the constructor's and is replaced by each call to
     * accept.
     */
    private CartographyState state;
    private EditBox name;
    /**
     * True only while show is setting the field, so renamed ignores the responder call that
     * setValue triggers.
     */
    private boolean syncing;

    public BedrockCartographyScreen(final CartographyTableMenu menu, final Inventory inventory, final Component title,
                                    final CartographyState state) {
        super(menu, inventory, title);
        this.state = state;
        this.names = new CartographyNameSynchronization(state.acknowledgedRenames());
        // Bounded by both lengths, so a menu with fewer than three slots moves only the ones it
        // has; slots that do not implement IBedrockSlotPosition keep their place.
        for (int i = 0; i < SLOTS.length && i < menu.slots.size(); i++) {
            if (menu.slots.get(i) instanceof IBedrockSlotPosition slot) {
                slot.viaFabricPlusBedrock$setX(SLOTS[i][0]);
                slot.viaFabricPlusBedrock$setY(SLOTS[i][1]);
            }
        }
    }

    @Override
    protected void init() {
        super.init();
        name = new EditBox(font, leftPos + PREVIEW_X, topPos + 8, PREVIEW_SIZE + 40, 14,
                Component.translatable("cartography.viafabricplus.name"));
        name.setMaxLength(50);
        // Runs before the responder is attached, so the initial name is not sent as a rename.
        show(state.name());
        name.setResponder(this::renamed);
        addRenderableWidget(name);
    }

    /// The server's new state; its name replaces the field's unless the server has not yet taken every rename sent.
    public void accept(final CartographyState state) {
        this.state = state;
        // name stays null until init runs, so a state that arrives earlier only updates state.
        if (names.acknowledge(state.acknowledgedRenames()) && name != null) {
            show(state.name());
        }
    }

    public CartographyState state() {
        return state;
    }

    private void show(final String value) {
        syncing = true;
        try {
            name.setValue(value);
        } finally {
            syncing = false;
        }
    }

    private void renamed(final String value) {
        // Without a connection the edit is dropped and is not counted in names.
        if (syncing || minecraft.getConnection() == null) {
            return;
        }
        names.edited();
        minecraft.getConnection().send(new ServerboundRenameItemPacket(value));
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        graphics.fill(leftPos, topPos, leftPos + imageWidth, topPos + imageHeight, 0xFFC6C6C6);
        graphics.text(font, title, leftPos + 8, topPos + 8, 0xFF404040, false);
        if (!images.draw(graphics, state.preview(), leftPos + PREVIEW_X, topPos + PREVIEW_Y, PREVIEW_SIZE, PREVIEW_SIZE)) {
            // Missing art (or still loading): a blank placeholder
            graphics.fill(leftPos + PREVIEW_X, topPos + PREVIEW_Y, leftPos + PREVIEW_X + PREVIEW_SIZE,
                    topPos + PREVIEW_Y + PREVIEW_SIZE, 0xFF8B8B8B);
        }
        // Runs after the background and preview are filled, so slots, items and the name field
        // draw on top of them.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public void onClose() {
        // Releases the preview images before the screen closes.
        images.close();
        super.onClose();
    }
}
