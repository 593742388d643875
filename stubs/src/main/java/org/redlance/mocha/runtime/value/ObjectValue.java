/*
 * Replacement of the org.redlance Molang fork's ObjectValue (see README): a Molang value with named properties
 * (query, variable, math, ...). Only getProperty is abstract, so a lambda can serve as one.
 */
package org.redlance.mocha.runtime.value;

import java.util.Map;

public interface ObjectValue extends Value {

    ObjectProperty getProperty(String key);

    /// The property's value, zero when there is none (as team.unnamed:mocha's nil).
    default Value get(final String key) {
        final ObjectProperty property = getProperty(key);
        return property == null ? NumberValue.of(0) : property.value();
    }

    /// Read-only unless overridden: nothing is stored.
    default boolean set(final String key, final Value value) {
        return false;
    }

    default Map<String, ObjectProperty> entries() {
        return Map.of();
    }
}
