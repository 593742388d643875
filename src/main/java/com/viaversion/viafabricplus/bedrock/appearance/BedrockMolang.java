/*
 * Runs Molang animation expressions against one interpreter scope. The constructor binds `math`,
 * `query`/`q` and `variable`/`v`. Callers supply query values and a clock through `queries`,
 * `resetQueries`, `addQueries` or `clock`, then run parsed `Program`s with `evaluate` or `value`.
 * Each query lookup that finds no value and has no built-in fallback records its name, which
 * `hasCompleteQueries` reports. `evaluateGroup` lets nested calls share one `MoLangEngine`
 * evaluation. `Program` turns a JSON number or string into a constant or compiled expressions, and
 * `Limits` bounds their size and depth while parsing.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.raphimc.viabedrock.api.model.MolangVariables;
import net.raphimc.viabedrock.api.util.MoLangEngine;
import net.raphimc.viabedrock.api.util.MoLangMath;
import net.raphimc.viabedrock.api.util.MoLangParser;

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
import org.redlance.mocha.runtime.MolangInterpreter;
import org.redlance.mocha.runtime.value.Function;
import org.redlance.mocha.runtime.value.MutableObjectBinding;
import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.Value;

final class BedrockMolang {

    /**
     * The scope of this interpreter holds every binding set in the constructor and by `binding` or
     * `context`.
     */
    private final MolangInterpreter<?> engine = MolangInterpreter.standard();
    /**
     * Each setter replaces this map as a whole. `addQueries` builds a new map rather than changing
     * the current one.
     */
    private Map<String, ?> queries = Map.of();
    private final BedrockMolangVariables variables = new BedrockMolangVariables();
    private float time;
    private float elapsed;
    private float delta;
    /**
     * This is non-null only while `evaluateGroup` is running.
     */
    private MoLangEngine.Evaluation evaluation;
    /**
     * `copy` hands this same set to the copy, so misses in a copy show up here until
     * `resetQueries` swaps in a new set.
     */
    private Set<String> missingQueries = new HashSet<>();

    BedrockMolang() {
        // The cast relies on the standard interpreter providing `math` as an `ObjectValue`; it is
        // replaced by the extended version.
        engine.scope().set("math", MoLangMath.extend((ObjectValue) engine.scope().get("math")));
        // Every property name resolves to a function, so `q.anything` always exists and misses are
        // found only when called.
        final ObjectValue query = name -> ObjectProperty.property((Function) (context, arguments) -> {
            final List<Object> values = new ArrayList<>();
            for (int i = 0; i < arguments.length(); i++) {
                final Value argument = arguments.next().eval();
                // Arguments are evaluated in order: strings stay strings, everything else becomes
                // a number, and null becomes 0. For example, `q.foo('a', 2)` yields ["a", 2.0].
                values.add(argument == null || !argument.isString() ? (argument == null ? 0D : argument.getAsNumber()) : argument.getAsString());
            }
            final Object value = queries.get(name);
            // The four built-in names have fallbacks below, so they never count as missing.
            if (value == null && !Set.of("anim_time", "life_time", "delta_time", "spellcolor").contains(name)) missingQueries.add(name);
            // A `Query` gets an immutable copy of the evaluated arguments.
            if (value instanceof BedrockActorAnimation.Query function) return Value.of(function.evaluate(List.copyOf(values)));
            // `anim_time` and `delta_time` always come from the clock, ignoring the map.
            // `life_time` and `spellcolor` prefer a map value and fall back to `elapsed` or
            // `ZERO`. Any other absent name yields 0.
            return Value.of(switch (name) {
                case "anim_time" -> time;
                case "life_time" -> value == null ? elapsed : value;
                case "delta_time" -> delta;
                case "spellcolor" -> value == null ? BedrockMolangColor.ZERO : value;
                default -> value == null ? 0F : value;
            });
        }, true);
        // Both aliases point to the same object.
        engine.scope().set("query", query);
        engine.scope().set("q", query);
        engine.scope().set("variable", variables);
        engine.scope().set("v", variables);
    }

    /**
     * This is true when no lookup since creation or the last `resetQueries` hit an absent name.
     */
    boolean hasCompleteQueries() {
        return missingQueries.isEmpty();
    }

    /**
     * The copy gets a new engine and scope. Bindings added by `binding` or `context` are not
     * carried over; variables and queries are. `Map.copyOf` throws if the map holds null keys or
     * values.
     */
    BedrockMolang copy() {
        final BedrockMolang result = new BedrockMolang();
        result.variables.setAllFrom(variables);
        result.queries = Map.copyOf(queries);
        result.missingQueries = missingQueries;
        result.time = time;
        result.elapsed = elapsed;
        result.delta = delta;
        return result;
    }

    /**
     * The map is stored by reference, so later changes by the caller are seen here.
     */
    void queries(final Map<String, ?> value, final float time, final float elapsed, final float delta) {
        queries = value;
        this.time = time;
        this.elapsed = elapsed;
        this.delta = delta;
    }

    /**
     * Only the map changes; the clock and the missing set stay as they are.
     */
    void queries(final Map<String, ?> value) {
        queries = value;
    }

    /**
     * The clock goes back to zero and a new missing set starts, which also stops sharing the set
     * with earlier copies.
     */
    void resetQueries(final Map<String, ?> value) {
        queries(value, 0F, 0F, 0F);
        missingQueries = new HashSet<>();
    }

    /**
     * Entries in `value` override existing ones. `Map.copyOf` rejects null values.
     */
    void addQueries(final Map<String, ?> value) {
        final Map<String, Object> result = new HashMap<>(queries);
        result.putAll(value);
        queries = Map.copyOf(result);
    }

    void clock(final float time, final float elapsed, final float delta) {
        this.time = time;
        this.elapsed = elapsed;
        this.delta = delta;
    }

    /**
     * Keys may be dotted paths; for example, "a.b" creates or reuses a nested member `a` holding
     * `b`.
     */
    void variables(final Map<String, Float> value) {
        value.forEach((key, number) -> variables.setPath(key, NumberValue.of(number)));
    }

    void variables(final MolangVariables value) {
        variables.apply(value);
    }

    void variable(final String name, final float value) {
        variables.set(name, NumberValue.of(value));
    }

    /**
     * Keys are lowercased. Any existing scope entry with this name is replaced.
     */
    void binding(final String name, final Map<String, ?> value) {
        final MutableObjectBinding result = new MutableObjectBinding();
        value.forEach((key, item) -> result.set(key.toLowerCase(Locale.ROOT), Value.of(item)));
        engine.scope().set(name, result);
    }

    void context(final Map<String, ?> value) {
        binding("context", value);
        // `c` points to the same binding object as `context`.
        engine.scope().set("c", engine.scope().get("context"));
    }

    <T> T evaluateGroup(final Supplier<T> action) {
        // A nested call reuses the outer evaluation, and only the outermost call clears it.
        if (evaluation != null) return action.get();
        evaluation = MoLangEngine.createEvaluation(engine.scope());
        try {
            return action.get();
        } finally {
            // This is cleared even on exception, so later calls fall back to one-shot `eval`.
            evaluation = null;
        }
    }

    /**
     * This returns the raw `Value`. Constant programs are wrapped without touching the engine.
     */
    Value value(final Program program) {
        return program.expressions() == null
                ? NumberValue.of(program.constant())
                : evaluation == null
                ? MoLangEngine.eval(engine.scope(), program.expressions())
                : evaluation.eval(program.expressions());
    }

    /**
     * Absent variables are stored as null, so `restoreVariables` removes them again, because
     * setting null deletes an entry.
     */
    Map<String, Value> saveVariables(final Set<String> names) {
        final Map<String, Value> result = new HashMap<>();
        for (final String name : names) {
            final ObjectProperty property = variables.getProperty(name);
            result.put(name, property == null ? null : property.value());
        }
        return result;
    }

    void restoreVariables(final Map<String, Value> values) {
        values.forEach(variables::set);
    }

    /**
     * A null program yields `fallback` and a constant program yields its constant. Otherwise the
     * expressions run.
     */
    float evaluate(final Program program, final float fallback) {
        if (program == null) return fallback;
        if (program.expressions() == null) return program.constant();
        // `this` is bound to the fallback before running, so the expression can read it.
        engine.scope().set("this", NumberValue.of(fallback));
        final float value = (evaluation == null
                ? MoLangEngine.eval(engine.scope(), program.expressions())
                : evaluation.eval(program.expressions(), fallback)).getAsNumber();
        // A non-finite result becomes 0; for example, `1/0` gives infinity, which returns 0.
        return Float.isFinite(value) ? value : 0F;
    }

    /**
     * `expressions` is null for a constant program. A compiled program has a constant of 0.
     */
    record Program(float constant, List<Expression> expressions) {
        static Program parse(final JsonElement value, final float fallback) throws IOException {
            // A single expression is limited to 4096 characters and 512 nodes.
            return parse(value, fallback, 4096, 512);
        }

        /**
         * A non-array value is parsed as a single expression with fallback 0. An array may hold up
         * to 256 strings, which are joined with no separator.
         */
        static Program script(final JsonElement value) throws IOException {
            if (value == null || !value.isJsonArray()) return parse(value, 0F);
            if (value.getAsJsonArray().size() > 256) throw new IOException("Too many actor animation scripts");
            final StringBuilder result = new StringBuilder();
            for (final JsonElement line : value.getAsJsonArray()) {
                // A non-string element, or a running total over 16384 characters, rejects the
                // whole script.
                if (line.isJsonPrimitive() && line.getAsJsonPrimitive().isString() && result.length() + line.getAsString().length() <= 16384) result.append(line.getAsString());
                else throw new IOException("Invalid actor animation script");
            }
            return parse(new JsonPrimitive(result.toString()), 0F, 16384, 2048);
        }

        static Program script(final List<String> value) throws IOException {
            final JsonArray result = new JsonArray();
            value.forEach(result::add);
            return script(result);
        }

        private static Program parse(final JsonElement value, final float fallback, final int maxLength, final int maxNodes) throws IOException {
            // A missing value becomes a constant equal to `fallback`.
            if (value == null) return new Program(fallback, null);
            if (!value.isJsonPrimitive()) throw new IOException("Invalid animation expression");
            if (value.getAsJsonPrimitive().isNumber()) {
                final float result = value.getAsFloat();
                // A JSON number too large for a float turns into infinity and is rejected here.
                if (!Float.isFinite(result)) throw new IOException("Invalid animation value");
                return new Program(result, null);
            }
            if (!value.getAsJsonPrimitive().isString() || value.getAsString().length() > maxLength) throw new IOException("Invalid animation expression");
            try {
                final List<Expression> expressions = MoLangParser.parse(value.getAsString());
                final Limits limits = new Limits(maxNodes);
                final List<Expression> bounded = new ArrayList<>();
                // One `Limits` is shared across all top-level statements, so the node cap applies
                // to their total.
                for (final Expression expression : expressions) bounded.add(limits.normalize(expression, 0));
                return new Program(0F, MoLangEngine.compile(bounded));
            } catch (final RuntimeException e) {
                throw new IOException("Invalid Molang animation expression", e);
            }
        }
    }

    /**
     * The node counter is never reset, so each instance serves a single parse.
     */
    private static final class Limits {
        private int nodes;
        private final int maxNodes;

        private Limits(final int maxNodes) {
            this.maxNodes = maxNodes;
        }

        // Copies the tree while bounding node count and depth; bare query accesses become zero-argument calls
        Expression normalize(final Expression expression, final int depth) throws IOException {
            // Nodes are counted before their children. The root is at depth 0 and anything deeper
            // than 32 fails.
            if (++nodes > maxNodes || depth > 32) throw new IOException("The animation expression is too complex");
            return switch (expression) {
                // Leaf nodes and statements are returned unchanged.
                case FloatExpression ignored -> expression;
                case StringExpression ignored -> expression;
                case StatementExpression ignored -> expression;
                case IdentifierExpression ignored -> expression;
                case AccessExpression access -> {
                    final AccessExpression result = new AccessExpression(normalize(access.object(), depth + 1), access.property());
                    // For example, `q.is_baby` becomes `q.is_baby()`, so the query function is
                    // actually invoked.
                    yield query(access) ? new CallExpression(result, List.of()) : result;
                }
                case ArrayAccessExpression access -> new ArrayAccessExpression(normalize(access.array(), depth + 1), normalize(access.index(), depth + 1));
                case BinaryExpression binary -> new BinaryExpression(binary.op(), normalize(binary.left(), depth + 1), normalize(binary.right(), depth + 1));
                case UnaryExpression unary -> new UnaryExpression(unary.op(), normalize(unary.expression(), depth + 1));
                case TernaryConditionalExpression ternary -> new TernaryConditionalExpression(
                        normalize(ternary.condition(), depth + 1),
                        normalize(ternary.trueExpression(), depth + 1),
                        normalize(ternary.falseExpression(), depth + 1)
                );
                case ExecutionScopeExpression scope -> {
                    final List<Expression> body = new ArrayList<>();
                    for (final Expression child : scope.expressions()) body.add(normalize(child, depth + 1));
                    yield new ExecutionScopeExpression(body);
                }
                case CallExpression call -> {
                    final List<Expression> arguments = new ArrayList<>();
                    for (final Expression argument : call.arguments()) arguments.add(normalize(argument, depth + 1));
                    // An explicit query call keeps its access unwrapped, so `q.x(1)` stays one
                    // call instead of becoming `q.x()(1)`.
                    final Expression function = call.function() instanceof final AccessExpression access && query(access)
                            ? new AccessExpression(normalize(access.object(), depth + 1), access.property())
                            : normalize(call.function(), depth + 1);
                    yield new CallExpression(function, arguments);
                }
                // Any other node type is rejected.
                default -> throw new IOException("Unsupported Molang expression node");
            };
        }

        private static boolean query(final AccessExpression access) {
            // The object identifier matches `query` or `q` in any case.
            return access.object() instanceof final IdentifierExpression object && (object.name().equalsIgnoreCase("query") || object.name().equalsIgnoreCase("q"));
        }
    }
}
