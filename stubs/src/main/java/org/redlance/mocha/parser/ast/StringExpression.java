/*
 * Replacement of the org.redlance Molang fork's StringExpression (see README): a string literal, mirroring
 * team.unnamed:mocha's node.
 */
package org.redlance.mocha.parser.ast;

public record StringExpression(String value) implements Expression {
}
