/*
 * Parses layout sizes from JSON: a bare number is pixels, "default" and "fill" are special cases,
 * and any other value is a signed sum of terms with unit suffixes. resolve multiplies each term by
 * its matching context value and sums the results. interpolate blends two dimensions unit by unit.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.regex.Pattern;

record NativeUiDimension(List<Term> terms) {
    /**
     * The first group is the signed number and the second is an optional suffix; "%sm" and "%cm"
     * come before "%c" so the longer suffix is tried first.
     */
    private static final Pattern EXPRESSION = Pattern.compile("([+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+))(%sm|%cm|%c|%x|%y|%|px)?");

    NativeUiDimension {
        terms = List.copyOf(terms);
    }

    static NativeUiDimension parse(final JsonElement source) {
        if (!source.isJsonPrimitive()) throw new IllegalArgumentException("Unsupported native UI dimension");
        if (source.getAsJsonPrimitive().isNumber()) {
            return new NativeUiDimension(List.of(new Term(Unit.PIXELS, finite(source.getAsFloat()))));
        }
        // Spaces are stripped, so "100% - 4px" parses the same as "100%-4px".
        final var text = source.getAsString().replace(" ", "");
        if (text.equals("default")) return new NativeUiDimension(List.of(new Term(Unit.DEFAULT, 1)));
        if (text.equals("fill")) return new NativeUiDimension(List.of(new Term(Unit.FILL, 1)));
        final var match = EXPRESSION.matcher(text);
        final var terms = new ArrayList<Term>();
        var position = 0;
        while (match.find()) {
            // Each match must start where the previous one ended, and every term after the first
            // must begin with its own sign; "100%4px" fails on the second term.
            if (match.start() != position || position != 0 && text.charAt(position) != '+' && text.charAt(position) != '-') {
                throw new IllegalArgumentException("Unsupported native UI dimension expression");
            }
            final var magnitude = finite(Float.parseFloat(match.group(1)));
            // A term without a suffix is in pixels, so the string "12" means 12 px.
            terms.add(new Term(switch (match.group(2) == null ? "px" : match.group(2)) {
                case "%" -> Unit.PARENT;
                case "%c" -> Unit.CHILDREN;
                case "%cm" -> Unit.MAX_CHILD;
                case "%x" -> Unit.WIDTH;
                case "%y" -> Unit.HEIGHT;
                case "%sm" -> Unit.SIBLING;
                default -> Unit.PIXELS;
            }, magnitude));
            position = match.end();
        }
        // Position 0 means nothing matched (e.g. an empty string), and a shorter position means
        // unparsed text was left at the end.
        if (position == 0 || position != text.length()) throw new IllegalArgumentException("Unsupported native UI dimension expression");
        return new NativeUiDimension(List.copyOf(terms));
    }

    boolean uses(final Unit unit) {
        return this.terms.stream().anyMatch(term -> term.unit == unit);
    }

    float resolve(final float parent, final float children, final float maxChild, final float width, final float height, final float sibling, final float defaultExtent) {
        var value = 0F;
        for (final var term : this.terms) {
            // Percentage units divide by 100, e.g. "100%-4px" with a parent of 200 gives 200 - 4 =
            // 196; DEFAULT and FILL scale their extent, clamped at 0.
            value += term.amount * switch (term.unit) {
                case PIXELS -> 1F;
                case PARENT -> parent / 100F;
                case CHILDREN -> children / 100F;
                case MAX_CHILD -> maxChild / 100F;
                case WIDTH -> width / 100F;
                case HEIGHT -> height / 100F;
                case SIBLING -> sibling / 100F;
                case DEFAULT -> Math.max(0F, defaultExtent);
                case FILL -> Math.max(0F, parent);
            };
        }
        // This rejects infinite or NaN results from large amounts or non-finite context values.
        return finite(value);
    }

    NativeUiDimension interpolate(final NativeUiDimension target, final float progress) {
        // A unit present on only one side counts as 0 on the other, so going from "100%" to "50px"
        // at 0.5 gives 50% + 25px.
        final var start = coefficients(this);
        final var end = coefficients(target);
        final var terms = new ArrayList<Term>();
        for (final var unit : Unit.values()) {
            if (start.containsKey(unit) || end.containsKey(unit)) {
                final var from = start.getOrDefault(unit, 0F);
                final var to = end.getOrDefault(unit, 0F);
                terms.add(new Term(unit, finite(from + (to - from) * progress)));
            }
        }
        return new NativeUiDimension(List.copyOf(terms));
    }

    private static EnumMap<Unit, Float> coefficients(final NativeUiDimension dimension) {
        final var result = new EnumMap<Unit, Float>(Unit.class);
        for (final var term : dimension.terms) {
            // Repeated units are summed, so "10px+5px" becomes one 15 px coefficient.
            result.merge(term.unit, term.amount, Float::sum);
        }
        return result;
    }

    private static float finite(final float f) {
        if (!Float.isFinite(f)) throw new IllegalArgumentException("Non-finite native UI dimension");
        return f;
    }

    enum Unit {PIXELS, PARENT, CHILDREN, MAX_CHILD, WIDTH, HEIGHT, SIBLING, DEFAULT, FILL}

    record Term(Unit unit, float amount) {
    }
}
