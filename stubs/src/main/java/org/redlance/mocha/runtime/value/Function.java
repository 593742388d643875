/*
 * Replacement of the org.redlance Molang fork's Function (see README): a callable Molang value, such as a query
 * or a math function; its arguments are evaluated when the function asks for them.
 */
package org.redlance.mocha.runtime.value;

import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.runtime.ExecutionContext;

public interface Function<T> extends Value {

    Value evaluate(ExecutionContext<T> context, Arguments arguments);

    interface Arguments {

        /// The next argument, in call order.
        Argument next();

        int length();
    }

    interface Argument {

        Expression expression();

        Value eval();
    }
}
