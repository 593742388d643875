/*
 * Replacement of the org.redlance Molang fork's IdentifierExpression (see README): a bare name such as query or
 * variable, mirroring team.unnamed:mocha's node.
 */
package org.redlance.mocha.parser.ast;

public record IdentifierExpression(String name) implements Expression {
}
