/*
 * Replacement of the org.redlance Molang fork's ExecutionScopeExpression (see README): a braced block of
 * expressions, mirroring team.unnamed:mocha's node.
 */
package org.redlance.mocha.parser.ast;

import java.util.List;

public record ExecutionScopeExpression(List<Expression> expressions) implements Expression {
}
