/*
 * Replacement of the org.redlance Molang fork's Scope (see README): the top-level names of an interpreter (math,
 * query, variable, ...). Each evaluation sees them together with a fresh temp/t binding.
 */
package org.redlance.mocha.runtime;

import org.redlance.mocha.runtime.value.MutableObjectBinding;

public final class Scope extends MutableObjectBinding {
}
