/*
 * Stand-in for Minecraft's CycleButton (plain stand-in of the host, see README): a button showing one of its values;
 * pressing or clicking it (the host's click) moves to the next value and tells the listener, setting a value does not.
 * Its label is "name: value", or the value alone when so built.
 */
package net.minecraft.client.gui.components;

import java.util.List;
import java.util.function.Function;

import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractWidget {
    private final Component name;
    private final List<T> values;
    private final Function<T, Component> valueText;
    private final OnValueChange<T> onValueChange;
    private final boolean valueOnly;
    private int index;

    private CycleButton(final int x, final int y, final int width, final int height, final Component name, final List<T> values,
                        final T initial, final Function<T, Component> valueText, final OnValueChange<T> onValueChange,
                        final boolean valueOnly) {
        super(x, y, width, height, name);
        this.name = name;
        this.values = values;
        this.valueText = valueText;
        this.onValueChange = onValueChange;
        this.valueOnly = valueOnly;
        setValue(initial);
    }

    /// A button cycling the values it is given, each shown as its text.
    public static <T> Builder<T> builder(final Function<T, Component> valueText) {
        return new Builder<>(valueText);
    }

    /// A button cycling the values it is given, each shown as its text, starting at the initial value.
    public static <T> Builder<T> builder(final Function<T, Component> valueText, final T initial) {
        return new Builder<>(valueText).withInitialValue(initial);
    }

    /// A button cycling true and false, shown as the two texts.
    public static Builder<Boolean> booleanBuilder(final Component on, final Component off, final boolean initial) {
        return CycleButton.<Boolean>builder(value -> value ? on : off).withValues(true, false).withInitialValue(initial);
    }

    public T getValue() {
        return values.get(index);
    }

    public void setValue(final T value) {
        final int found = values.indexOf(value);
        // A value not in the list throws here, unlike Minecraft, which shows the value and keeps
        // the old index.
        if (found < 0) {
            throw new IllegalArgumentException("Not a value of this button: " + value);
        }
        index = found;
        setMessage(valueOnly ? valueText.apply(value) : Component.translatable("options.generic_value", name, valueText.apply(value)));
    }

    /**
     * This always steps forward; Minecraft's CycleButton steps back to the previous value while
     * Shift is held.
     */
    public void onPress() {
        setValue(values.get((index + 1) % values.size()));
        onValueChange.onValueChange(this, getValue());
    }

    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        onPress();
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueText;
        private List<T> values = List.of();
        private T initial;
        private boolean valueOnly;

        private Builder(final Function<T, Component> valueText) {
            this.valueText = valueText;
        }

        @SafeVarargs
        public final Builder<T> withValues(final T... values) {
            this.values = List.of(values);
            return this;
        }

        public Builder<T> withInitialValue(final T initial) {
            this.initial = initial;
            return this;
        }

        /// Labels the button with the value alone, without its name.
        public Builder<T> displayOnlyValue() {
            this.valueOnly = true;
            return this;
        }

        /// The button, showing the initial value (the first value when none was given).
        public CycleButton<T> create(final int x, final int y, final int width, final int height, final Component name,
                                     final OnValueChange<T> onValueChange) {
            if (values.isEmpty()) {
                throw new IllegalStateException("No values for cycle button");
            }
            return new CycleButton<>(x, y, width, height, name, values, initial == null ? values.getFirst() : initial,
                    valueText, onValueChange, valueOnly);
        }
    }
}
