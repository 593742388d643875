/*
 * Replacement of extended ViaBedrock's MoLangEngine, written from the mod's calls: prepares parsed Molang for
 * evaluation and evaluates it in a scope, handing evaluation on to the Molang fork's interpreter (itself handing on to
 * team.unnamed:mocha). compile folds arithmetic, comparison and negation of number literals into literals and
 * otherwise keeps the tree. An Evaluation is one interpreter kept for a group of evaluations in the same scope;
 * beyond reusing it, it is a plain pass-through to the interpreter.
 */
package net.raphimc.viabedrock.api.util;

import java.util.ArrayList;
import java.util.List;

import org.redlance.mocha.parser.ast.AccessExpression;
import org.redlance.mocha.parser.ast.ArrayAccessExpression;
import org.redlance.mocha.parser.ast.BinaryExpression;
import org.redlance.mocha.parser.ast.CallExpression;
import org.redlance.mocha.parser.ast.ExecutionScopeExpression;
import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.parser.ast.FloatExpression;
import org.redlance.mocha.parser.ast.TernaryConditionalExpression;
import org.redlance.mocha.parser.ast.UnaryExpression;
import org.redlance.mocha.runtime.MolangInterpreter;
import org.redlance.mocha.runtime.Scope;
import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.Value;

public final class MoLangEngine {
    private MoLangEngine() {
    }

    /// The statements with their constant parts folded; the input is not changed.
    public static List<Expression> compile(final List<Expression> expressions) {
        final List<Expression> result = new ArrayList<>(expressions.size());
        for (final Expression expression : expressions) {
            result.add(fold(expression));
        }
        return List.copyOf(result);
    }

    /// The value of the statements in the scope: the last statement's, or the first returned one.
    public static Value eval(final Scope scope, final List<Expression> expressions) {
        return new MolangInterpreter<>(null, scope).eval(expressions);
    }

    public static Evaluation createEvaluation(final Scope scope) {
        return new Evaluation(scope);
    }

    /// Evaluations of a group in one scope.
    public static final class Evaluation {
        private final Scope scope;
        private final MolangInterpreter<?> interpreter;

        private Evaluation(final Scope scope) {
            this.scope = scope;
            this.interpreter = new MolangInterpreter<>(null, scope);
        }

        public Value eval(final List<Expression> expressions) {
            return interpreter.eval(expressions);
        }

        /// Evaluates with "this" (the value being computed) set to current.
        public Value eval(final List<Expression> expressions, final float current) {
            scope.set("this", NumberValue.of(current));
            return interpreter.eval(expressions);
        }
    }

    private static Expression fold(final Expression expression) {
        return switch (expression) {
            case BinaryExpression binary -> {
                final Expression left = fold(binary.left());
                final Expression right = fold(binary.right());
                if (left instanceof final FloatExpression a && right instanceof final FloatExpression b) {
                    final Float folded = apply(binary.op(), a.value(), b.value());
                    if (folded != null) {
                        yield new FloatExpression(folded);
                    }
                }
                yield new BinaryExpression(binary.op(), left, right);
            }
            case UnaryExpression unary -> {
                final Expression operand = fold(unary.expression());
                if (operand instanceof final FloatExpression value) {
                    if (unary.op() == UnaryExpression.Op.ARITHMETICAL_NEGATION) {
                        yield new FloatExpression(-value.value());
                    }
                    if (unary.op() == UnaryExpression.Op.LOGICAL_NEGATION) {
                        yield new FloatExpression(value.value() == 0.0F ? 1.0F : 0.0F);
                    }
                }
                yield new UnaryExpression(unary.op(), operand);
            }
            case TernaryConditionalExpression ternary -> {
                final Expression condition = fold(ternary.condition());
                final Expression whenTrue = fold(ternary.trueExpression());
                final Expression whenFalse = fold(ternary.falseExpression());
                if (condition instanceof final FloatExpression value) {
                    yield value.value() != 0.0F ? whenTrue : whenFalse;
                }
                yield new TernaryConditionalExpression(condition, whenTrue, whenFalse);
            }
            case AccessExpression access -> new AccessExpression(fold(access.object()), access.property());
            case ArrayAccessExpression access -> new ArrayAccessExpression(fold(access.array()), fold(access.index()));
            case CallExpression call -> new CallExpression(fold(call.function()),
                    call.arguments().stream().map(MoLangEngine::fold).toList());
            case ExecutionScopeExpression scope -> new ExecutionScopeExpression(
                    scope.expressions().stream().map(MoLangEngine::fold).toList());
            default -> expression;
        };
    }

    /// The literal result of the operator on two numbers, null when it is not folded (assignments, logic on
    /// non-numbers, division by zero, a non-finite result).
    private static Float apply(final BinaryExpression.Op op, final float a, final float b) {
        final float result = switch (op) {
            case ADD -> a + b;
            case SUB -> a - b;
            case MUL -> a * b;
            case DIV -> b == 0.0F ? Float.NaN : a / b;
            case LT -> a < b ? 1.0F : 0.0F;
            case LTE -> a <= b ? 1.0F : 0.0F;
            case GT -> a > b ? 1.0F : 0.0F;
            case GTE -> a >= b ? 1.0F : 0.0F;
            case EQ -> a == b ? 1.0F : 0.0F;
            case NEQ -> a != b ? 1.0F : 0.0F;
            case AND -> a != 0.0F && b != 0.0F ? 1.0F : 0.0F;
            case OR -> a != 0.0F || b != 0.0F ? 1.0F : 0.0F;
            default -> Float.NaN;
        };
        return Float.isFinite(result) ? result : null;
    }
}
