/*
 * Replacement of the org.redlance Molang fork's MutableObjectBinding (see README): an object whose properties Molang
 * assignments may set, with case-insensitive names, until it is blocked.
 */
package org.redlance.mocha.runtime.value;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class MutableObjectBinding implements ObjectValue {
    private final Map<String, ObjectProperty> properties = new LinkedHashMap<>();
    private boolean blocked;

    @Override
    public ObjectProperty getProperty(final String name) {
        return properties.get(name.toLowerCase(Locale.ROOT));
    }

    /// Stores the value (null removes it); refused once blocked or when the property is constant.
    @Override
    public boolean set(final String name, final Value value) {
        final String key = name.toLowerCase(Locale.ROOT);
        final ObjectProperty current = properties.get(key);
        if (blocked || current != null && current.constant()) return false;
        if (value == null) properties.remove(key);
        else properties.put(key, ObjectProperty.property(value, false));
        return true;
    }

    @Override
    public Map<String, ObjectProperty> entries() {
        return Collections.unmodifiableMap(properties);
    }

    public boolean blocked() {
        return blocked;
    }

    public void block() {
        blocked = true;
    }
}
