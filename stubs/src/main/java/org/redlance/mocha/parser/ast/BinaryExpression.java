/*
 * Replacement of the org.redlance Molang fork's BinaryExpression (see README): an infix operator with its two
 * operands (assignment counts as one), mirroring team.unnamed:mocha's node.
 */
package org.redlance.mocha.parser.ast;

public record BinaryExpression(Op op, Expression left, Expression right) implements Expression {

    public enum Op {
        AND, OR, LT, LTE, GT, GTE, ADD, SUB, MUL, DIV, ARROW, NULL_COALESCE, ASSIGN, CONDITIONAL, EQ, NEQ
    }
}
