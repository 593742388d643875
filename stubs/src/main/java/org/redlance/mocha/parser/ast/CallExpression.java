/*
 * Replacement of the org.redlance Molang fork's CallExpression (see README): a call of function with arguments,
 * mirroring team.unnamed:mocha's node.
 */
package org.redlance.mocha.parser.ast;

import java.util.List;

public record CallExpression(Expression function, List<Expression> arguments) implements Expression {
}
