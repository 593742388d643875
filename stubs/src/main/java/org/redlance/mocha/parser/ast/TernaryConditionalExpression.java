/*
 * Replacement of the org.redlance Molang fork's TernaryConditionalExpression (see README): condition ?
 * trueExpression : falseExpression, mirroring team.unnamed:mocha's node.
 */
package org.redlance.mocha.parser.ast;

public record TernaryConditionalExpression(Expression condition, Expression trueExpression, Expression falseExpression) implements Expression {
}
