/*
 * An editable multiline text widget with wrapping, vertical scrolling, mouse and keyboard
 * selection, an IME composition overlay and a placeholder. The host calls configure to give the
 * widget its rectangle, colour and shadow. When the width changes, configure rebuilds the wrapped
 * TextField and restores its value, cursor and selection. listen attaches listeners to the current
 * field that forward real value changes to the responder and keep the cursor line scrolled into
 * view. Key, character and drag input reach the field only while capturesInput holds. Rendering
 * clips to the widget and draws only the wrapped lines inside it, with selection highlights, the
 * blinking cursor and the text input area.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.blaze3d.platform.cursor.CursorTypes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.IMEPreeditOverlay;
import net.minecraft.client.gui.components.MultilineTextField;
import net.minecraft.client.gui.components.TextCursorUtils;
import net.minecraft.client.gui.components.Whence;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.PreeditEvent;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

class NativeUiMultilineInput extends AbstractWidget {

    /**
     * Pixel height of one wrapped line, used for row spacing, scroll limits, the cursor height and
     * the scroll step.
     */
    private static final int LINE_HEIGHT = 9;

    private final Font font;
    private final String placeholder;
    private final int maximumLength;
    private final Consumer<String> responder;
    /**
     * Replaced whenever the layout width changes, because the wrap width is fixed when the field
     * is built; listen must run again after each replacement.
     */
    private TextField text;
    private int layoutWidth;
    /**
     * Holds the last value sent to the responder. listen sets it before attaching the listener, so
     * a rebuild that copies the same text triggers no notification.
     */
    private String lastValue;
    private int textColor = -1;
    private boolean shadow;
    private boolean editable = true;
    /**
     * Vertical offset in pixels; every write clamps it to [0, maximumScroll()].
     */
    private double scroll;
    /**
     * Time of the last cursor move or focus gain; the cursor blink phase is measured from it.
     */
    private long focusedTime;
    private IMEPreeditOverlay preedit;

    NativeUiMultilineInput(Font font, Component caption, String value, String placeholder, int maximumLength, Consumer<String> responder) {
        // The size and position given here are only 1x1 until configure supplies the real
        // rectangle.
        super(0, 0, 1, 1, caption);
        this.font = font;
        this.placeholder = placeholder;
        this.maximumLength = maximumLength;
        this.responder = responder;
        this.text = field(1, value);
        // Matches the width of 1 given to field above, so the first configure with a wider
        // rectangle rebuilds the field at the real width.
        this.layoutWidth = 1;
        listen();
    }

    /**
     * The character limit is set before the value, so setValue already sees the limit.
     */
    private TextField field(int width, String value) {
        TextField result = new TextField(this.font, width);
        result.setCharacterLimit(this.maximumLength);
        result.setValue(value);
        return result;
    }

    /**
     * Listeners belong to one TextField instance, so this must run again after configure swaps in
     * a new field.
     */
    private void listen() {
        this.lastValue = this.text.value();
        this.text.setValueListener(value -> {
            if (!value.equals(this.lastValue)) {
                this.lastValue = value;
                this.responder.accept(value);
            }
        });
        this.text.setCursorListener(this::revealCursor);
    }

    final void configure(NativeUiLayout.Rect bounds, int color, boolean shadow) {
        // Sizes are rounded with a minimum of 1, so a width of 0.4 becomes 1 and the field always
        // has a positive wrap width.
        int width = Math.max(1, Math.round(bounds.width()));
        setRectangle(width, Math.max(1, Math.round(bounds.height())), Math.round(bounds.x()), Math.round(bounds.y()));
        this.textColor = color;
        this.shadow = shadow;
        // Only a width change alters wrapping, so only then is the field rebuilt; a height change
        // just re-clamps the scroll below.
        if (width != this.layoutWidth) {
            int cursor = this.text.cursor();
            Range selection = this.text.selection();
            // selection is [start, end) normalised, cursor may be either end; the anchor is whichever end is not the cursor
            int anchor = cursor == selection.start() ? selection.end() : selection.start();
            this.text = field(width, this.text.value());
            // Restores the selection direction: the cursor first jumps to the anchor, then moves
            // to the old cursor with selecting on. For a selection [2,7) with the cursor at 2, the
            // anchor is 7, so the cursor seeks to 7 and then selects back to 2.
            this.text.seekCursor(Whence.ABSOLUTE, anchor);
            this.text.setSelecting(true);
            this.text.seekCursor(Whence.ABSOLUTE, cursor);
            this.text.setSelecting(false);
            this.layoutWidth = width;
            listen();
        }
        // The new width or height can change the line count or the visible height, so the old
        // offset may now be out of range.
        this.scroll = Math.clamp(this.scroll, 0, maximumScroll());
        if (isFocused()) {
            revealCursor();
        }
    }

    @Override
    public final void setEditable(boolean editable) {
        // Turning editing off drops any pending IME composition. A focused widget reports
        // capturesInput, so text input turns off or on with editability.
        boolean changed = this.editable != editable;
        this.editable = editable;
        if (!editable) {
            this.preedit = null;
        }
        if (changed && isFocused()) {
            Minecraft.getInstance().onTextInputFocusChange(this, capturesInput());
        }
    }

    final String value() {
        return this.text.value();
    }

    final int cursor() {
        return this.text.cursor();
    }

    final String selectedText() {
        return this.text.getSelectedText();
    }

    /**
     * Content height minus visible height, floored at 0. For example, 5 lines give 45 px; with a
     * height of 30 the maximum is 15, and content that fits gives 0.
     */
    private double maximumScroll() {
        return Math.max(0, this.text.getLineCount() * LINE_HEIGHT - this.height);
    }

    private void revealCursor() {
        double top = (double) this.text.getLineAtCursor() * LINE_HEIGHT;
        if (top < this.scroll) {
            this.scroll = top;
        } else if (top + LINE_HEIGHT > this.scroll + this.height) {
            this.scroll = top + LINE_HEIGHT - this.height;
        }
        this.scroll = Math.clamp(this.scroll, 0, maximumScroll());
        this.focusedTime = Util.getMillis();
    }

    @Override
    public void setFocused(boolean focused) {
        // Acts only on a real transition, so a repeated setFocused(true) neither clears the
        // composition nor notifies again.
        boolean changed = isFocused() != focused;
        super.setFocused(focused);
        if (changed) {
            this.preedit = null;
            if (focused) {
                revealCursor();
            }
            Minecraft.getInstance().onTextInputFocusChange(this, focused);
        }
    }

    @Override
    public boolean capturesInput() {
        return this.visible && this.active && this.editable && isFocused();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return capturesInput() && this.text.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Characters not allowed in chat are rejected. An accepted character is consumed even if
        // the character limit stops the insert.
        if (!capturesInput() || !event.isAllowedChatCharacter()) {
            return false;
        }
        this.text.insertText(event.codepointAsString());
        return true;
    }

    @Override
    public boolean preeditUpdated(PreeditEvent event) {
        if (!capturesInput()) {
            return false;
        }
        this.preedit = event == null ? null : new IMEPreeditOverlay(event, this.font, 10);
        return true;
    }

    @Override
    public void onClick(MouseButtonEvent event, boolean doubleClick) {
        // Only editability is checked here, not focus. A plain click collapses the selection to
        // the clicked point, and shift-click extends it from the current anchor.
        if (!this.editable) {
            return;
        }
        if (doubleClick) {
            this.text.selectWordAtCursor();
        } else {
            this.text.setSelecting(event.hasShiftDown());
            seek(event);
        }
    }

    @Override
    protected void onDrag(MouseButtonEvent event, double deltaX, double deltaY) {
        if (!capturesInput()) {
            return;
        }
        // Selecting is on during the seek so the drag extends from the pressed point; afterwards
        // it goes back to the shift state.
        this.text.setSelecting(true);
        seek(event);
        this.text.setSelecting(event.hasShiftDown());
    }

    private void seek(MouseButtonEvent event) {
        // Converts to field-local coordinates; the scroll is added so a click maps to the content
        // line under it, not the screen row.
        this.text.seekCursorToPoint(event.x() - getX(), event.y() - getY() + this.scroll);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        // One wheel unit moves one line, and positive vertical values scroll up. The method
        // returns true only when the offset changed, so at either limit the event is left
        // unconsumed.
        if (!this.active || !this.visible || !isMouseOver(x, y) || vertical == 0.0) {
            return false;
        }
        double previous = this.scroll;
        this.scroll = Math.clamp(this.scroll - vertical * LINE_HEIGHT, 0, maximumScroll());
        return this.scroll != previous;
    }

    @Override
    public void playDownSound(SoundManager sounds) {
    }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // The scissor clips lines and highlights that are partly scrolled out; finally disables it
        // even if drawing throws.
        graphics.enableScissor(getX(), getY(), getRight(), getBottom());
        try {
            // Scales the alpha byte of textColor by the widget alpha and keeps the RGB bits. For
            // example, alpha 0xFF with widget alpha 0.5 rounds 127.5 to 128.
            int color = Math.round(this.alpha * (this.textColor >>> 24)) << 24 | this.textColor & 0xFFFFFF;
            String value = this.text.value();
            int cursorLine = this.text.getLineAtCursor();
            Range cursorView = this.text.line(cursorLine);
            // The cursor x is the width of the text from the start of its wrapped line up to the
            // cursor index.
            int cursorX = getX() + this.font.width(value.substring(cursorView.start(), this.text.cursor()));
            int cursorY = getY() + cursorLine * LINE_HEIGHT - (int) this.scroll;
            // The placeholder appears only when the field is empty and unfocused; a focused empty
            // field shows the cursor instead.
            if (value.isEmpty() && !isFocused()) {
                graphics.textWithWordWrap(this.font, NativeUiText.component(this.placeholder), getX(), getY(), this.width, color);
            } else {
                Range selected = this.text.selection();
                int y = getY() - (int) this.scroll;
                for (Range line : this.text.lines()) {
                    // Draws only lines overlapping the widget's vertical extent, but y advances
                    // for every line so the rows stay aligned.
                    if (y + LINE_HEIGHT > getY() && y < getBottom()) {
                        graphics.text(this.font, value.substring(line.start(), line.end()), getX(), y, color, this.shadow);
                        int start = Math.max(line.start(), selected.start());
                        int end = Math.min(line.end(), selected.end());
                        // Highlights when the selection overlaps this line's characters, or when
                        // it runs past the line end; the second case also marks empty lines inside
                        // a selection. A selection that continues to later lines is painted to the
                        // widget's right edge.
                        if (start < end || selected.start() <= line.end() && selected.end() > line.end()) {
                            int left = getX() + this.font.width(value.substring(line.start(), start));
                            int right = selected.end() > line.end() ? getRight() : getX() + this.font.width(value.substring(line.start(), end));
                            graphics.textHighlight(left, y, right, y + LINE_HEIGHT, true);
                        }
                    }
                    y += LINE_HEIGHT;
                }
            }
            // The cursor and IME position are updated only while the widget captures input.
            if (capturesInput()) {
                if (TextCursorUtils.isCursorVisible(Util.getMillis() - this.focusedTime)) {
                    TextCursorUtils.extractInsertCursor(graphics, cursorX, cursorY, color, LINE_HEIGHT);
                }
                if (this.preedit == null) {
                    // Without a composition, a 1-pixel-wide area at the cursor is reported as the
                    // text input area; with one, the overlay is positioned at the cursor instead.
                    Minecraft.getInstance().textInputManager().setTextInputArea(cursorX, cursorY, cursorX + 1, cursorY + LINE_HEIGHT + 1);
                } else {
                    this.preedit.updateInputPosition(cursorX, cursorY);
                    graphics.setPreeditOverlay(this.preedit);
                }
            }
            if (isHovered() && this.active && this.editable) {
                graphics.requestCursor(CursorTypes.IBEAM);
            }
        } finally {
            graphics.disableScissor();
        }
    }

    /**
     * Half-open [start, end) character indices into the field value.
     */
    private record Range(int start, int end) {
    }

    /**
     * Converts the field's string views into Range values for selection, single-line and all-lines
     * queries.
     */
    private static final class TextField extends MultilineTextField {
        TextField(Font font, int width) {
            super(font, width);
        }

        Range selection() {
            StringView selected = getSelected();
            return new Range(selected.beginIndex(), selected.endIndex());
        }

        Range line(int index) {
            StringView line = getLineView(index);
            return new Range(line.beginIndex(), line.endIndex());
        }

        List<Range> lines() {
            List<Range> lines = new ArrayList<>();
            for (StringView line : iterateLines()) {
                lines.add(new Range(line.beginIndex(), line.endIndex()));
            }
            return lines;
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput narration) {
        // Narrates the caption together with the current value.
        narration.add(NarratedElementType.TITLE, Component.translatable("gui.narrate.editBox", getMessage(), value()));
    }
}
