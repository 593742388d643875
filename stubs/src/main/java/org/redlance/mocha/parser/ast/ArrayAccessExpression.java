/*
 * Replacement of the org.redlance Molang fork's ArrayAccessExpression (see README): an element access, array[index],
 * mirroring team.unnamed:mocha's node.
 */
package org.redlance.mocha.parser.ast;

public record ArrayAccessExpression(Expression array, Expression index) implements Expression {
}
