/*
 * Stores Molang variables. Names are lowercased and hashed with `MolangVariables.hash`, with a
 * "variable." prefix at top level and no prefix inside nested `Members`. Each write stores a copy
 * of nested objects, so later changes to the source object do not reach the store. `setPath`
 * builds nested members for dotted names, `apply` imports `MolangVariables` trees, and
 * `setAllFrom` copies another store.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.raphimc.viabedrock.api.model.MolangVariables;

import org.redlance.mocha.runtime.value.MutableObjectBinding;
import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.Value;

final class BedrockMolangVariables extends MutableObjectBinding {
    /**
     * Keys are hashes only, so the original names are not kept.
     */
    private final Map<Long, ObjectProperty> properties = new HashMap<>();

    @Override
    public ObjectProperty getProperty(final String name) {
        return properties.get(MolangVariables.hash("variable." + name.toLowerCase(Locale.ROOT)));
    }

    @Override
    public boolean set(final String path, final Value value) {
        // When the inherited `blocked()` is true, the write is refused and false is returned.
        if (blocked()) return false;
        set(MolangVariables.hash("variable." + path.toLowerCase(Locale.ROOT)), value);
        return true;
    }

    void setPath(final String path, final Value value) {
        // The -1 limit keeps empty parts; for example, "a..b" splits into ["a", "", "b"].
        final String[] parts = path.split("\\.", -1);
        MutableObjectBinding current = this;
        for (int i = 0; i < parts.length - 1; i++) {
            final ObjectProperty property = current.getProperty(parts[i]);
            // A missing or non-object intermediate is replaced with empty members. For example,
            // `setPath("a.b", …)` overwrites a numeric `a`.
            if (property == null || !(property.value() instanceof MutableObjectBinding)) current.set(parts[i], new Members());
            // The value is re-read because `set` stores a copy, and only that stored copy is
            // reachable later.
            current = (MutableObjectBinding) current.getProperty(parts[i]).value();
        }
        current.set(parts[parts.length - 1], value);
    }

    private void set(final long key, final Value value) {
        // A null value deletes the entry.
        if (value == null) properties.remove(key);
        else properties.put(key, ObjectProperty.property(copy(value), false));
    }

    void setAllFrom(final BedrockMolangVariables value) {
        // Each entry goes through `set`, so nested members are deep-copied.
        value.properties.forEach((key, property) -> set(key, property.value()));
    }

    void apply(final MolangVariables value) {
        // Names are hashed exactly as given, without the prefix or lowercasing that `set(String,
        // Value)` adds.
        for (final MolangVariables.Member entry : value.entries()) set(MolangVariables.hash(entry.name()), convert(entry.value()));
    }

    private static Value convert(final MolangVariables.Value value) {
        return switch (value) {
            case MolangVariables.Scalar scalar -> NumberValue.of(scalar.value());
            case MolangVariables.Members members -> {
                final Members result = new Members();
                // With duplicate names, the first entry wins.
                for (final MolangVariables.Member entry : members.entries()) result.properties.putIfAbsent(MolangVariables.hash(entry.name()), ObjectProperty.property(convert(entry.value()), false));
                yield result;
            }
        };
    }

    private static Value copy(final Value value) {
        if (value instanceof final Members members) {
            final Members result = new Members();
            members.properties.forEach((key, property) -> result.properties.put(key, ObjectProperty.property(copy(property.value()), false)));
            return result;
        }
        // A non-empty `ObjectValue` such as `BedrockMolangColor` becomes a `Members` snapshot.
        // Numbers and empty objects are kept as they are.
        if (value instanceof final ObjectValue object && !object.entries().isEmpty()) {
            final Members result = new Members();
            object.entries().forEach((key, property) -> result.set(key, property.value()));
            return result;
        }
        return value;
    }

    /**
     * This nested object hashes lowercased names without a prefix and copies values on write, like
     * the top level.
     */
    private static final class Members extends MutableObjectBinding {
        private final Map<Long, ObjectProperty> properties = new HashMap<>();

        @Override
        public ObjectProperty getProperty(final String name) {
            return properties.get(MolangVariables.hash(name.toLowerCase(Locale.ROOT)));
        }

        @Override
        public boolean set(final String name, final Value value) {
            if (blocked()) return false;
            final long key = MolangVariables.hash(name.toLowerCase(Locale.ROOT));
            if (value == null) properties.remove(key);
            else properties.put(key, ObjectProperty.property(BedrockMolangVariables.copy(value), false));
            return true;
        }
    }
}
