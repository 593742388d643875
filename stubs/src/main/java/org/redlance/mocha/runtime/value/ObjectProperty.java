/*
 * Replacement of the org.redlance Molang fork's ObjectProperty (see README): a named value of a Molang object.
 */
package org.redlance.mocha.runtime.value;

public record ObjectProperty(Value value, boolean constant) {

    public static ObjectProperty property(final Value value, final boolean constant) {
        return new ObjectProperty(value, constant);
    }
}
