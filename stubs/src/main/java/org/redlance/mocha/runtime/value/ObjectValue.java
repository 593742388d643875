/*
 * Replacement of the org.redlance Molang fork's ObjectValue (see README): a Molang value with named properties.
 */
package org.redlance.mocha.runtime.value;

import java.util.Map;

public interface ObjectValue extends Value {

    ObjectProperty getProperty(String key);

    Map<String, ObjectProperty> entries();
}
