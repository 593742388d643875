/*
 * Stand-in for Minecraft's MultilineTextField (plain stand-in of the host, see README): the text of a multi-line field
 * laid out in lines no wider than its width (broken at line feeds, then at the last space that fits, else at the
 * last character that fits; the space a line breaks at belongs to no line), with a cursor, a selection (from the
 * select cursor to the cursor) and a character limit. Edits tell the value listener and cursor moves the cursor
 * listener. Keys are SDL scancodes: 42 Backspace, 76 Delete, 79/80 right/left, 81/82 down/up a line, 74/77 start/end
 * of the line (of the text with Control), 75/78 start/end of the text, 40/88 a line feed, Control+4 select all; Shift
 * extends the selection.
 */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.input.KeyEvent;

public class MultilineTextField {
    public static final int NO_CHARACTER_LIMIT = Integer.MAX_VALUE;
    private static final int LINE_HEIGHT = 9;
    private final Font font;
    private final int width;
    private final List<StringView> displayLines = new ArrayList<>();
    private String value = "";
    private int cursor;
    private int selectCursor;
    private boolean selecting;
    private int characterLimit = NO_CHARACTER_LIMIT;
    private Consumer<String> valueListener = value -> { };
    private Runnable cursorListener = () -> { };

    public MultilineTextField(final Font font, final int width) {
        this.font = font;
        this.width = width;
        reflowDisplayLines();
    }

    public int characterLimit() {
        return characterLimit;
    }

    public void setCharacterLimit(final int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("Character limit cannot be negative");
        }
        this.characterLimit = limit;
    }

    public void setValueListener(final Consumer<String> listener) {
        this.valueListener = listener;
    }

    public void setCursorListener(final Runnable listener) {
        this.cursorListener = listener;
    }

    /// Replaces the text (cut to the limit) and puts the cursor at its end.
    public void setValue(final String value) {
        this.value = value.length() > characterLimit ? value.substring(0, characterLimit) : value;
        cursor = this.value.length();
        selectCursor = cursor;
        onValueChange();
    }

    public String value() {
        return value;
    }

    public int cursor() {
        return cursor;
    }

    public void setSelecting(final boolean selecting) {
        this.selecting = selecting;
    }

    public boolean hasSelection() {
        return selectCursor != cursor;
    }

    public StringView getSelected() {
        return new StringView(Math.min(selectCursor, cursor), Math.max(selectCursor, cursor));
    }

    public String getSelectedText() {
        final StringView selected = getSelected();
        return value.substring(selected.beginIndex(), selected.endIndex());
    }

    /// Replaces the selection with the text, as much of it as the limit allows.
    public void insertText(final String text) {
        if (text.isEmpty() && !hasSelection()) {
            return;
        }
        final StringView selected = getSelected();
        final int room = Math.max(0, characterLimit - (value.length() - (selected.endIndex() - selected.beginIndex())));
        final String inserted = text.length() > room ? text.substring(0, room) : text;
        value = value.substring(0, selected.beginIndex()) + inserted + value.substring(selected.endIndex());
        cursor = selected.beginIndex() + inserted.length();
        selectCursor = cursor;
        onValueChange();
    }

    /// Deletes the selection, or the characters from the cursor the given count away.
    public void deleteText(final int count) {
        if (!hasSelection()) {
            selectCursor = Math.clamp(cursor + count, 0, value.length());
        }
        insertText("");
    }

    public void seekCursor(final Whence whence, final int offset) {
        final int target = switch (whence) {
            case ABSOLUTE -> offset;
            case RELATIVE -> cursor + offset;
            case END -> value.length() + offset;
        };
        cursor = Math.clamp(target, 0, value.length());
        cursorListener.run();
        if (!selecting) {
            selectCursor = cursor;
        }
    }

    /// Moves the cursor the given number of lines, keeping its horizontal place as well as the text allows.
    public void seekCursorLine(final int lines) {
        if (lines == 0) {
            return;
        }
        final StringView current = getCursorLineView();
        final int x = font.width(value.substring(current.beginIndex(), cursor));
        final StringView target = getLineView(Math.clamp(getLineAtCursor() + lines, 0, displayLines.size() - 1));
        seekCursor(Whence.ABSOLUTE, target.beginIndex()
                + font.plainSubstrByWidth(value.substring(target.beginIndex(), target.endIndex()), x).length());
    }

    /// Moves the cursor to the character at the point (in pixels from the field's top left).
    public void seekCursorToPoint(final double x, final double y) {
        final StringView line = getLineView(Math.clamp((int) Math.floor(y / LINE_HEIGHT), 0, displayLines.size() - 1));
        seekCursor(Whence.ABSOLUTE, line.beginIndex()
                + font.plainSubstrByWidth(value.substring(line.beginIndex(), line.endIndex()), (int) Math.max(0, x)).length());
    }

    /// Selects the word (run of characters other than white space) around the cursor.
    public void selectWordAtCursor() {
        int start = cursor;
        while (start > 0 && !Character.isWhitespace(value.charAt(start - 1))) {
            start--;
        }
        int end = cursor;
        while (end < value.length() && !Character.isWhitespace(value.charAt(end))) {
            end++;
        }
        selectCursor = start;
        cursor = end;
        cursorListener.run();
    }

    /**
     * Minecraft's field also copies, cuts and pastes with Control+C/X/V and moves or deletes by
     * word with Control; this stub does none of these.
     */
    public boolean keyPressed(final KeyEvent event) {
        selecting = event.hasShiftDown();
        switch (event.key()) {
            case 4 -> {
                if (!event.hasControlDown()) {
                    return false;
                }
                cursor = value.length();
                selectCursor = 0;
                cursorListener.run();
            }
            case 42 -> deleteText(-1);
            case 76 -> deleteText(1);
            case 79 -> seekCursor(Whence.RELATIVE, 1);
            case 80 -> seekCursor(Whence.RELATIVE, -1);
            case 81 -> seekCursorLine(1);
            case 82 -> seekCursorLine(-1);
            case 75 -> seekCursor(Whence.ABSOLUTE, 0);
            case 78 -> seekCursor(Whence.END, 0);
            case 74 -> seekCursor(Whence.ABSOLUTE, event.hasControlDown() ? 0 : getCursorLineView().beginIndex());
            case 77 -> seekCursor(Whence.ABSOLUTE, event.hasControlDown() ? value.length() : getCursorLineView().endIndex());
            case 40, 88 -> insertText("\n");
            default -> {
                return false;
            }
        }
        return true;
    }

    public int getLineCount() {
        return displayLines.size();
    }

    /// The first line the cursor is in (or at the end of).
    public int getLineAtCursor() {
        for (int index = 0; index < displayLines.size(); index++) {
            final StringView line = displayLines.get(index);
            if (cursor >= line.beginIndex() && cursor <= line.endIndex()) {
                return index;
            }
        }
        return displayLines.size() - 1;
    }

    public StringView getCursorLineView() {
        return getLineView(getLineAtCursor());
    }

    public StringView getLineView(final int index) {
        return displayLines.get(Math.clamp(index, 0, displayLines.size() - 1));
    }

    public Iterable<StringView> iterateLines() {
        return List.copyOf(displayLines);
    }

    private void onValueChange() {
        reflowDisplayLines();
        valueListener.accept(value);
        cursorListener.run();
    }

    private void reflowDisplayLines() {
        displayLines.clear();
        int paragraph = 0;
        while (true) {
            final int feed = value.indexOf('\n', paragraph);
            final int end = feed < 0 ? value.length() : feed;
            wrap(paragraph, end);
            if (feed < 0) {
                break;
            }
            paragraph = feed + 1;
        }
    }

    private void wrap(final int begin, final int end) {
        int start = begin;
        while (true) {
            final int fits = start + font.plainSubstrByWidth(value.substring(start, end), width).length();
            if (fits >= end) {
                displayLines.add(new StringView(start, end));
                return;
            }
            final int space = value.lastIndexOf(' ', fits);
            if (space >= start && space > start) {
                displayLines.add(new StringView(start, space));
                start = space + 1;
            } else {
                final int cut = Math.max(start + 1, fits);
                displayLines.add(new StringView(start, cut));
                start = cut;
            }
        }
    }

    /// A part of the text, from its begin index to its end index (exclusive).
    public record StringView(int beginIndex, int endIndex) {
    }
}
