/*
 * Replacement of the org.redlance Molang fork's AccessExpression (see README): a property access, object.property,
 * mirroring team.unnamed:mocha's node.
 */
package org.redlance.mocha.parser.ast;

public record AccessExpression(Expression object, String property) implements Expression {
}
