/*
 * Replacement of the org.redlance Molang fork's string value (see README): what a Molang string literal or a
 * string binding evaluates to.
 */
package org.redlance.mocha.runtime.value;

public record StringValue(String value) implements Value {
}
