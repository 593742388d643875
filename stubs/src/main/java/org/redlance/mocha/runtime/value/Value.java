/*
 * Replacement of the org.redlance Molang fork's Value (see README): a Molang value. Conversions and truth follow
 * team.unnamed:mocha, to which they are handed on; the fork reads numbers as floats.
 */
package org.redlance.mocha.runtime.value;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.redlance.mocha.runtime.UnnamedBridge;

public interface Value {

    static Value of(final double value) {
        return NumberValue.of(value);
    }

    /// A Value stays itself, arrays and collections become array values of their elements; the rest as
    /// team.unnamed:mocha's Value.of (numbers, booleans as 1/0, strings; anything else and null are zero).
    static Value of(final Object value) {
        if (value instanceof final Value self) return self;
        if (value instanceof final Collection<?> list) return new ArrayValue(list.stream().map(Value::of).toList());
        if (value != null && value.getClass().isArray()) {
            final List<Value> values = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) values.add(of(Array.get(value, i)));
            return new ArrayValue(List.copyOf(values));
        }
        return UnnamedBridge.fromUnnamed(team.unnamed.mocha.runtime.value.Value.of(value));
    }

    default float getAsNumber() {
        return (float) UnnamedBridge.toUnnamed(this).getAsNumber();
    }

    default boolean getAsBoolean() {
        return UnnamedBridge.toUnnamed(this).getAsBoolean();
    }

    default boolean isString() {
        return this instanceof StringValue;
    }

    default String getAsString() {
        return UnnamedBridge.toUnnamed(this).getAsString();
    }
}
