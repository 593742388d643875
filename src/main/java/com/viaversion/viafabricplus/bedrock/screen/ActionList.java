package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.screen.base.list.VFPList;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/// A list of the Bedrock screens whose rows can be acted on: a double click on a row or Enter on the focused row
/// hands it to {@link #activate}.
public abstract class ActionList extends VFPList {

    protected ActionList(final Minecraft minecraft, final int width, final int height, final int top, final int bottomMargin, final int entryHeight) {
        super(minecraft, width, height, top, bottomMargin, entryHeight);
    }

    /// Runs the row's action; false when the row has none.
    protected boolean activate(final VFPListEntry entry) {
        return false;
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // The row under the pointer is taken before the list handles the click. Afterwards it must
        // also be the focused row, so a double click only acts on the row it landed on.
        final VFPListEntry entry = getEntryAtPosition(event.x(), event.y());
        if (!super.mouseClicked(event, doubleClick)) {
            return false;
        }
        if (doubleClick && entry != null && entry == getFocused()) {
            activate(entry);
        }
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        final VFPListEntry focused = getFocused();
        // Enter on a row without an action falls through to the list's own key handling.
        if (event.isConfirmation() && focused != null && activate(focused)) {
            return true;
        }
        return super.keyPressed(event);
    }
}
