/*
 * Replacement of the org.redlance Molang fork's MolangInterpreter (see README): evaluates parsed Molang in its
 * scope by handing the tree on to team.unnamed:mocha's ExpressionInterpreter, as team.unnamed:mocha's own engine
 * does: a read-only copy of the scope plus a fresh temp/t binding, statements in order, stopping at a return.
 */
package org.redlance.mocha.runtime;

import java.util.List;
import java.util.Map;

import org.redlance.mocha.parser.ast.Expression;
import org.redlance.mocha.runtime.value.Value;

import team.unnamed.mocha.MochaEngine;
import team.unnamed.mocha.runtime.ExpressionInterpreter;
import team.unnamed.mocha.runtime.value.MutableObjectBinding;
import team.unnamed.mocha.runtime.value.NumberValue;
import team.unnamed.mocha.runtime.value.ObjectProperty;

public final class MolangInterpreter<T> {
    private final T entity;
    private final Scope scope;

    public MolangInterpreter(final T entity, final Scope scope) {
        this.entity = entity;
        this.scope = scope;
    }

    /// An interpreter whose scope holds team.unnamed:mocha's standard bindings (math, variable/v).
    public static MolangInterpreter<?> standard() {
        final Scope scope = new Scope();
        for (final Map.Entry<String, ObjectProperty> entry : MochaEngine.createStandard().scope().entries().entrySet()) {
            scope.set(entry.getKey(), UnnamedBridge.fromUnnamed(entry.getValue().value()));
        }
        return new MolangInterpreter<>(null, scope);
    }

    public Scope scope() {
        return scope;
    }

    public T entity() {
        return entity;
    }

    public Value eval(final Expression expression) {
        return eval(List.of(expression));
    }

    /// The value of the last statement, or of the first return.
    public Value eval(final List<Expression> expressions) {
        final team.unnamed.mocha.runtime.Scope copy = team.unnamed.mocha.runtime.Scope.create();
        scope.entries().forEach((name, property) -> copy.set(name, UnnamedBridge.toUnnamed(property.value())));
        final MutableObjectBinding temp = new MutableObjectBinding();
        copy.set("temp", temp);
        copy.set("t", temp);
        copy.readOnly(true);
        final ExpressionInterpreter<T> interpreter = new ExpressionInterpreter<>(entity, copy);
        team.unnamed.mocha.runtime.value.Value result = NumberValue.zero();
        for (final Expression expression : expressions) {
            result = interpreter.eval(UnnamedBridge.toUnnamed(expression));
            final team.unnamed.mocha.runtime.value.Value returned = interpreter.popReturnValue();
            if (returned != null) {
                result = returned;
                break;
            }
        }
        return UnnamedBridge.fromUnnamed(result);
    }
}
