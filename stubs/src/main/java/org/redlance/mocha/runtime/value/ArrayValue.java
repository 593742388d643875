/*
 * Replacement of the org.redlance Molang fork's array value (see README): what Value.of makes of a Java array or
 * collection, indexed by Molang's array[index].
 */
package org.redlance.mocha.runtime.value;

import java.util.List;

public record ArrayValue(List<Value> values) implements Value {
}
