/*
 * Stand-in for Minecraft's EditBox (plain stand-in of the host, see README): a one-line text field of at most its
 * maximum length (32 unless set), with a cursor and a selection (from the highlight position to the cursor). Setting
 * its value (the host's typing) cuts it to that length, puts the cursor at the end and tells the responder; typed
 * characters and the editing keys (SDL scancodes: 42 Backspace, 76 Delete, 79/80 right/left, 74 Home, 77 End, Control+4
 * select all; Shift extends the selection) edit it while it is active, focused and editable. A click places the
 * cursor. Drawing shows the value (the hint while empty and unfocused) and the cursor while focused.
 */
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private int cursorPos;
    private int highlightPos;
    private boolean editable = true;
    private boolean bordered = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private Component hint;

    public EditBox(final Font font, final int x, final int y, final int width, final int height, final Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
        cursorPos = this.value.length();
        highlightPos = cursorPos;
        if (responder != null) {
            responder.accept(this.value);
        }
    }

    public void setMaxLength(final int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            setValue(value);
        }
    }

    public void setResponder(final Consumer<String> responder) {
        this.responder = responder;
    }

    public void setBordered(final boolean bordered) {
        this.bordered = bordered;
    }

    public void setHint(final Component hint) {
        this.hint = hint;
    }

    public void setTextColor(final int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(final int color) {
        this.textColorUneditable = color;
    }

    @Override
    public void setEditable(final boolean editable) {
        this.editable = editable;
    }

    public boolean isEditable() {
        return editable;
    }

    public int getCursorPosition() {
        return cursorPos;
    }

    /// Moves the cursor (kept inside the value); the selection's other end stays.
    public void setCursorPosition(final int position) {
        cursorPos = Math.clamp(position, 0, value.length());
    }

    public void setHighlightPos(final int position) {
        highlightPos = Math.clamp(position, 0, value.length());
    }

    public String getHighlighted() {
        return value.substring(Math.min(cursorPos, highlightPos), Math.max(cursorPos, highlightPos));
    }

    /// Replaces the selection with the text (characters chat refuses left out), as much as the maximum length allows.
    public void insertText(final String text) {
        final int start = Math.min(cursorPos, highlightPos);
        final int end = Math.max(cursorPos, highlightPos);
        final int room = maxLength - value.length() + (end - start);
        final StringBuilder allowed = new StringBuilder();
        text.codePoints().filter(codepoint -> new CharacterEvent(codepoint).isAllowedChatCharacter()).forEach(allowed::appendCodePoint);
        final String inserted = allowed.length() > Math.max(0, room) ? allowed.substring(0, Math.max(0, room)) : allowed.toString();
        value = value.substring(0, start) + inserted + value.substring(end);
        cursorPos = start + inserted.length();
        highlightPos = cursorPos;
        if (responder != null) {
            responder.accept(value);
        }
    }

    @Override
    public boolean capturesInput() {
        return isActive() && isFocused() && editable;
    }

    /**
     * Minecraft's EditBox also copies, cuts and pastes with Control+C/X/V and moves or deletes by
     * word with Control; this stub does none of these.
     */
    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (!capturesInput()) {
            return false;
        }
        final boolean selecting = event.hasShiftDown();
        switch (event.key()) {
            case 4 -> {
                if (!event.hasControlDown()) {
                    return false;
                }
                cursorPos = value.length();
                highlightPos = 0;
            }
            case 42 -> delete(-1);
            case 76 -> delete(1);
            case 79 -> moveCursorTo(cursorPos + 1, selecting);
            case 80 -> moveCursorTo(cursorPos - 1, selecting);
            case 74 -> moveCursorTo(0, selecting);
            case 77 -> moveCursorTo(value.length(), selecting);
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        if (!capturesInput() || !event.isAllowedChatCharacter()) {
            return false;
        }
        insertText(event.codepointAsString());
        return true;
    }

    /// Places the cursor at the character under the pointer; Shift extends the selection.
    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        final int offset = (int) event.x() - textX();
        moveCursorTo(font.plainSubstrByWidth(value, Math.max(0, offset)).length(), event.hasShiftDown());
    }

    private void moveCursorTo(final int position, final boolean extendSelection) {
        setCursorPosition(position);
        if (!extendSelection) {
            highlightPos = cursorPos;
        }
    }

    private void delete(final int direction) {
        if (cursorPos == highlightPos) {
            highlightPos = Math.clamp(cursorPos + direction, 0, value.length());
        }
        insertText("");
    }

    private int textX() {
        return bordered ? getX() + 4 : getX();
    }

    /**
     * Minecraft's EditBox scrolls long text, draws the selection and a border, and blinks the
     * cursor; this stub does none of these.
     */
    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        final int y = bordered ? getY() + (height - 8) / 2 : getY();
        final int base = editable ? textColor : textColorUneditable;
        final int color = Math.round(alpha * (base >>> 24)) << 24 | base & 0xFFFFFF;
        if (value.isEmpty() && !isFocused() && hint != null) {
            graphics.text(font, hint, textX(), y, color);
        } else {
            graphics.text(font, value, textX(), y, color);
        }
        if (isFocused() && editable) {
            final int cursorX = textX() + font.width(value.substring(0, cursorPos));
            graphics.fill(cursorX, y - 1, cursorX + 1, y + font.lineHeight, color);
        }
    }
}
