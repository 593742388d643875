/*
 * Replacement of the org.redlance Molang fork's number value (see README).
 */
package org.redlance.mocha.runtime.value;

public record NumberValue(double value) implements Value {

    public static NumberValue of(final double value) {
        return new NumberValue(value);
    }
}
