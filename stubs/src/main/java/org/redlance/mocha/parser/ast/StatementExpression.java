/*
 * Replacement of the org.redlance Molang fork's StatementExpression (see README): a break or continue statement,
 * mirroring team.unnamed:mocha's node.
 */
package org.redlance.mocha.parser.ast;

public record StatementExpression(Op op) implements Expression {

    public enum Op {
        BREAK, CONTINUE
    }
}
