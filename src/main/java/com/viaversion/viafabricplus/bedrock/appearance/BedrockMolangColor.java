/*
 * Holds an RGBA colour as a read-only Molang object, with components normally in 0–1, readable as
 * `r`, `g`, `b` and `a` in any case; `ZERO` is the default query colour.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.Locale;
import java.util.Map;

import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.Value;

public record BedrockMolangColor(float r, float g, float b, float a) implements ObjectValue {
    public static final BedrockMolangColor ZERO = new BedrockMolangColor(0F, 0F, 0F, 0F);

    public static BedrockMolangColor fromArgb(final int value) {
        // Each byte is scaled by 1/255. For example, 0xFF8000FF gives a = 1, r ≈ 0.502, g = 0 and
        // b = 1.
        return new BedrockMolangColor(((value >>> 16) & 255) / 255F, ((value >>> 8) & 255) / 255F, (value & 255) / 255F, (value >>> 24) / 255F);
    }

    @Override
    public ObjectProperty getProperty(final String key) {
        // An unknown key yields null.
        return switch (key.toLowerCase(Locale.ROOT)) {
            case "r" -> ObjectProperty.property(Value.of(r), true);
            case "g" -> ObjectProperty.property(Value.of(g), true);
            case "b" -> ObjectProperty.property(Value.of(b), true);
            case "a" -> ObjectProperty.property(Value.of(a), true);
            default -> null;
        };
    }

    @Override
    public Map<String, ObjectProperty> entries() {
        return Map.of("r", getProperty("r"), "g", getProperty("g"), "b", getProperty("b"), "a", getProperty("a"));
    }
}
