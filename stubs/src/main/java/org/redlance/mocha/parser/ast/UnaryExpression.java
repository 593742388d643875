/*
 * Replacement of the org.redlance Molang fork's UnaryExpression (see README): a prefix operator applied to an
 * expression (return counts as one), mirroring team.unnamed:mocha's node.
 */
package org.redlance.mocha.parser.ast;

public record UnaryExpression(Op op, Expression expression) implements Expression {

    public enum Op {
        LOGICAL_NEGATION, ARITHMETICAL_NEGATION, RETURN
    }
}
