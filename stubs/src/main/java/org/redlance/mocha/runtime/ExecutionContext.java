/*
 * Replacement of the org.redlance Molang fork's ExecutionContext (see README): what a Function is called within,
 * the entity of the evaluation and a way to evaluate further expressions in it.
 */
package org.redlance.mocha.runtime;

import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.runtime.value.Value;

public interface ExecutionContext<T> {

    T entity();

    Value eval(Expression expression);
}
