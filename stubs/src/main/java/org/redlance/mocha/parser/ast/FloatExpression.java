/*
 * Replacement of the org.redlance Molang fork's FloatExpression (see README): a number literal, mirroring
 * team.unnamed:mocha's node.
 */
package org.redlance.mocha.parser.ast;

public record FloatExpression(float value) implements Expression {
}
