/*
 * Replacement of the org.redlance Molang fork's Value (see README), written from the mod's calls; Molang parsing and
 * evaluation hand on to team.unnamed:mocha when the mod's Molang engine comes into the build.
 */
package org.redlance.mocha.runtime.value;

public interface Value {

    static Value of(final double value) {
        return new NumberValue(value);
    }
}
