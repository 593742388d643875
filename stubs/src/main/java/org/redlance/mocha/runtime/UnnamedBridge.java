/*
 * Glue of the org.redlance Molang fork's replacement (see README), not a member of the fork: converts syntax trees
 * and values between the fork's types and team.unnamed:mocha's, to which parsing and evaluation are handed on.
 * Objects and functions cross as live views of each other (a view converted back is the original); Molang names
 * are looked up in lower case, as Molang is case-insensitive.
 */
package org.redlance.mocha.runtime;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.redlance.mocha.parser.ast.AccessExpression;
import org.redlance.mocha.parser.ast.ArrayAccessExpression;
import org.redlance.mocha.parser.ast.BinaryExpression;
import org.redlance.mocha.parser.ast.CallExpression;
import org.redlance.mocha.parser.ast.ExecutionScopeExpression;
import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.parser.ast.FloatExpression;
import org.redlance.mocha.parser.ast.IdentifierExpression;
import org.redlance.mocha.parser.ast.StatementExpression;
import org.redlance.mocha.parser.ast.StringExpression;
import org.redlance.mocha.parser.ast.TernaryConditionalExpression;
import org.redlance.mocha.parser.ast.UnaryExpression;
import org.redlance.mocha.runtime.value.ArrayValue;
import org.redlance.mocha.runtime.value.Function;
import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.StringValue;
import org.redlance.mocha.runtime.value.Value;

import team.unnamed.mocha.parser.ast.DoubleExpression;

public final class UnnamedBridge {

    private UnnamedBridge() {
    }

    public static team.unnamed.mocha.parser.ast.Expression toUnnamed(final Expression expression) {
        return switch (expression) {
            case FloatExpression e -> new DoubleExpression(e.value());
            case StringExpression e -> new team.unnamed.mocha.parser.ast.StringExpression(e.value());
            case IdentifierExpression e -> new team.unnamed.mocha.parser.ast.IdentifierExpression(e.name());
            case StatementExpression e -> new team.unnamed.mocha.parser.ast.StatementExpression(
                    team.unnamed.mocha.parser.ast.StatementExpression.Op.valueOf(e.op().name()));
            case AccessExpression e -> new team.unnamed.mocha.parser.ast.AccessExpression(toUnnamed(e.object()), e.property());
            case ArrayAccessExpression e -> new team.unnamed.mocha.parser.ast.ArrayAccessExpression(toUnnamed(e.array()), toUnnamed(e.index()));
            case BinaryExpression e -> new team.unnamed.mocha.parser.ast.BinaryExpression(
                    team.unnamed.mocha.parser.ast.BinaryExpression.Op.valueOf(e.op().name()), toUnnamed(e.left()), toUnnamed(e.right()));
            case UnaryExpression e -> new team.unnamed.mocha.parser.ast.UnaryExpression(
                    team.unnamed.mocha.parser.ast.UnaryExpression.Op.valueOf(e.op().name()), toUnnamed(e.expression()));
            case TernaryConditionalExpression e -> new team.unnamed.mocha.parser.ast.TernaryConditionalExpression(
                    toUnnamed(e.condition()), toUnnamed(e.trueExpression()), toUnnamed(e.falseExpression()));
            case CallExpression e -> new team.unnamed.mocha.parser.ast.CallExpression(toUnnamed(e.function()), e.arguments().stream().map(UnnamedBridge::toUnnamed).toList());
            case ExecutionScopeExpression e -> new team.unnamed.mocha.parser.ast.ExecutionScopeExpression(e.expressions().stream().map(UnnamedBridge::toUnnamed).toList());
            default -> throw new IllegalArgumentException("Unknown Molang expression node " + expression.getClass().getName());
        };
    }

    public static Expression fromUnnamed(final team.unnamed.mocha.parser.ast.Expression expression) {
        return switch (expression) {
            case DoubleExpression e -> new FloatExpression((float) e.value());
            case team.unnamed.mocha.parser.ast.StringExpression e -> new StringExpression(e.value());
            case team.unnamed.mocha.parser.ast.IdentifierExpression e -> new IdentifierExpression(e.name());
            case team.unnamed.mocha.parser.ast.StatementExpression e -> new StatementExpression(StatementExpression.Op.valueOf(e.op().name()));
            case team.unnamed.mocha.parser.ast.AccessExpression e -> new AccessExpression(fromUnnamed(e.object()), e.property());
            case team.unnamed.mocha.parser.ast.ArrayAccessExpression e -> new ArrayAccessExpression(fromUnnamed(e.array()), fromUnnamed(e.index()));
            case team.unnamed.mocha.parser.ast.BinaryExpression e -> new BinaryExpression(BinaryExpression.Op.valueOf(e.op().name()), fromUnnamed(e.left()), fromUnnamed(e.right()));
            case team.unnamed.mocha.parser.ast.UnaryExpression e -> new UnaryExpression(UnaryExpression.Op.valueOf(e.op().name()), fromUnnamed(e.expression()));
            case team.unnamed.mocha.parser.ast.TernaryConditionalExpression e -> new TernaryConditionalExpression(
                    fromUnnamed(e.condition()), fromUnnamed(e.trueExpression()), fromUnnamed(e.falseExpression()));
            case team.unnamed.mocha.parser.ast.CallExpression e -> new CallExpression(fromUnnamed(e.function()), e.arguments().stream().map(UnnamedBridge::fromUnnamed).toList());
            case team.unnamed.mocha.parser.ast.ExecutionScopeExpression e -> new ExecutionScopeExpression(e.expressions().stream().map(UnnamedBridge::fromUnnamed).toList());
            default -> throw new IllegalArgumentException("Unknown Molang expression node " + expression.getClass().getName());
        };
    }

    public static team.unnamed.mocha.runtime.value.Value toUnnamed(final Value value) {
        return switch (value) {
            case null -> team.unnamed.mocha.runtime.value.Value.nil();
            case UnnamedView view -> view.value();
            case NumberValue number -> team.unnamed.mocha.runtime.value.NumberValue.of(number.value());
            case StringValue string -> team.unnamed.mocha.runtime.value.StringValue.of(string.value());
            case ArrayValue array -> team.unnamed.mocha.runtime.value.ArrayValue.of(array.values().stream()
                    .map(UnnamedBridge::toUnnamed).toArray(team.unnamed.mocha.runtime.value.Value[]::new));
            case Function<?> function -> new ForkFunction(function);
            case ObjectValue object -> new ForkObject(object);
            default -> new ForkValue(value);
        };
    }

    public static Value fromUnnamed(final team.unnamed.mocha.runtime.value.Value value) {
        return switch (value) {
            case null -> null;
            case ForkView view -> view.value();
            case team.unnamed.mocha.runtime.value.NumberValue number -> NumberValue.of(number.value());
            case team.unnamed.mocha.runtime.value.StringValue string -> new StringValue(string.value());
            case team.unnamed.mocha.runtime.value.ArrayValue array -> new ArrayValue(Arrays.stream(array.values()).map(UnnamedBridge::fromUnnamed).toList());
            case team.unnamed.mocha.runtime.value.Function<?> function -> new UnnamedFunction<>(function);
            case team.unnamed.mocha.runtime.value.ObjectValue object -> new UnnamedObject(object);
            default -> new UnnamedValue(value);
        };
    }

    private static ExecutionContext<Object> fromUnnamed(final team.unnamed.mocha.runtime.ExecutionContext<?> context) {
        return new ExecutionContext<>() {
            @Override
            public Object entity() {
                return context.entity();
            }

            @Override
            public Value eval(final Expression expression) {
                return fromUnnamed(context.eval(toUnnamed(expression)));
            }
        };
    }

    private static team.unnamed.mocha.runtime.ExecutionContext<Object> toUnnamed(final ExecutionContext<?> context) {
        return new team.unnamed.mocha.runtime.ExecutionContext<>() {
            private Object flag;

            @Override
            public Object entity() {
                return context.entity();
            }

            @Override
            public team.unnamed.mocha.runtime.value.Value eval(final team.unnamed.mocha.parser.ast.Expression expression) {
                return toUnnamed(context.eval(fromUnnamed(expression)));
            }

            @Override
            public Object flag() {
                return flag;
            }

            @Override
            public void flag(final Object flag) {
                this.flag = flag;
            }
        };
    }

    private static Function.Arguments fromUnnamed(final team.unnamed.mocha.runtime.value.Function.Arguments arguments) {
        return new Function.Arguments() {
            @Override
            public Function.Argument next() {
                final team.unnamed.mocha.runtime.value.Function.Argument argument = arguments.next();
                return argument == null ? null : new Function.Argument() {
                    @Override
                    public Expression expression() {
                        return fromUnnamed(argument.expression());
                    }

                    @Override
                    public Value eval() {
                        return fromUnnamed(argument.eval());
                    }
                };
            }

            @Override
            public int length() {
                return arguments.length();
            }
        };
    }

    private static team.unnamed.mocha.runtime.value.Function.Arguments toUnnamed(final Function.Arguments arguments) {
        return new team.unnamed.mocha.runtime.value.Function.Arguments() {
            @Override
            public team.unnamed.mocha.runtime.value.Function.Argument next() {
                final Function.Argument argument = arguments.next();
                return argument == null ? null : new team.unnamed.mocha.runtime.value.Function.Argument() {
                    @Override
                    public team.unnamed.mocha.parser.ast.Expression expression() {
                        return toUnnamed(argument.expression());
                    }

                    @Override
                    public team.unnamed.mocha.runtime.value.Value eval() {
                        return toUnnamed(argument.eval());
                    }
                };
            }

            @Override
            public int length() {
                return arguments.length();
            }
        };
    }

    private static String name(final String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /// A fork value seen by team.unnamed:mocha.
    private interface ForkView extends team.unnamed.mocha.runtime.value.Value {
        Value value();
    }

    /// A team.unnamed:mocha value seen by the fork.
    private interface UnnamedView extends Value {
        team.unnamed.mocha.runtime.value.Value value();
    }

    private record ForkValue(Value value) implements ForkView {
    }

    // A team.unnamed:mocha binding, since its interpreter assigns only to those; reads and writes go to the fork's object
    private static final class ForkObject extends team.unnamed.mocha.runtime.value.MutableObjectBinding implements ForkView {
        private final ObjectValue value;

        private ForkObject(final ObjectValue value) {
            this.value = value;
        }

        @Override
        public Value value() {
            return value;
        }

        @Override
        public team.unnamed.mocha.runtime.value.ObjectProperty getProperty(final String name) {
            final ObjectProperty property = value.getProperty(name(name));
            return property == null ? null : team.unnamed.mocha.runtime.value.ObjectProperty.property(toUnnamed(property.value()), property.constant());
        }

        @Override
        public boolean set(final String name, final team.unnamed.mocha.runtime.value.Value element) {
            return value.set(name(name), fromUnnamed(element));
        }

        @Override
        public Map<String, team.unnamed.mocha.runtime.value.ObjectProperty> entries() {
            final Map<String, team.unnamed.mocha.runtime.value.ObjectProperty> result = new LinkedHashMap<>();
            value.entries().forEach((name, property) -> result.put(name, team.unnamed.mocha.runtime.value.ObjectProperty.property(toUnnamed(property.value()), property.constant())));
            return result;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private record ForkFunction(Function value) implements ForkView, team.unnamed.mocha.runtime.value.Function<Object> {
        @Override
        public team.unnamed.mocha.runtime.value.Value evaluate(final team.unnamed.mocha.runtime.ExecutionContext<Object> context,
                                                               final team.unnamed.mocha.runtime.value.Function.Arguments arguments) {
            return toUnnamed(value.evaluate(fromUnnamed(context), fromUnnamed(arguments)));
        }
    }

    private record UnnamedValue(team.unnamed.mocha.runtime.value.Value value) implements UnnamedView {
    }

    private record UnnamedObject(team.unnamed.mocha.runtime.value.ObjectValue value) implements UnnamedView, ObjectValue {
        @Override
        public ObjectProperty getProperty(final String name) {
            final team.unnamed.mocha.runtime.value.ObjectProperty property = value.getProperty(name(name));
            return property == null ? null : ObjectProperty.property(fromUnnamed(property.value()), property.constant());
        }

        @Override
        public boolean set(final String name, final Value element) {
            return value.set(name(name), toUnnamed(element));
        }

        @Override
        public Map<String, ObjectProperty> entries() {
            final Map<String, ObjectProperty> result = new LinkedHashMap<>();
            value.entries().forEach((name, property) -> result.put(name, ObjectProperty.property(fromUnnamed(property.value()), property.constant())));
            return result;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private record UnnamedFunction<T>(team.unnamed.mocha.runtime.value.Function value) implements UnnamedView, Function<T> {
        @Override
        public Value evaluate(final ExecutionContext<T> context, final Function.Arguments arguments) {
            return fromUnnamed(value.evaluate(toUnnamed(context), toUnnamed(arguments)));
        }
    }
}
