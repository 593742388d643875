/*
 * Replacement of extended ViaBedrock's MoLangMath, written from the mod's calls: Bedrock's math functions that the
 * standard Molang math object lacks, laid over it: sign, copy_sign, inverse_lerp and the easing family
 * ease_{in,out,in_out}_{quad,cubic,quart,quint,sine,expo,circ,back,elastic,bounce}(start, end, t), which lerp from
 * start to end by the eased t. Every other name is the standard object's.
 */
package net.raphimc.viabedrock.api.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

import org.redlance.mocha.runtime.value.Function;
import org.redlance.mocha.runtime.value.NumberValue;
import org.redlance.mocha.runtime.value.ObjectProperty;
import org.redlance.mocha.runtime.value.ObjectValue;
import org.redlance.mocha.runtime.value.Value;

public final class MoLangMath {
    private static final double BACK = 1.70158;
    private static final Map<String, ObjectProperty> EXTRA = extra();

    private MoLangMath() {
    }

    /// The math object with the Bedrock functions added; the standard object is consulted for the rest.
    public static ObjectValue extend(final ObjectValue math) {
        return name -> {
            final ObjectProperty extra = EXTRA.get(name.toLowerCase(Locale.ROOT));
            return extra != null ? extra : math == null ? null : math.getProperty(name);
        };
    }

    private static Map<String, ObjectProperty> extra() {
        final Map<String, ObjectProperty> functions = new HashMap<>();
        functions.put("sign", function(arguments -> Math.signum(arguments[0]), 1));
        functions.put("copy_sign", function(arguments -> Math.copySign(arguments[0], arguments[1]), 2));
        functions.put("inverse_lerp", function(arguments -> arguments[1] == arguments[0]
                ? 0.0 : (arguments[2] - arguments[0]) / (arguments[1] - arguments[0]), 3));
        final Map<String, DoubleUnaryOperator> in = new HashMap<>();
        in.put("quad", t -> t * t);
        in.put("cubic", t -> t * t * t);
        in.put("quart", t -> t * t * t * t);
        in.put("quint", t -> t * t * t * t * t);
        in.put("sine", t -> 1.0 - Math.cos(t * Math.PI / 2.0));
        in.put("expo", t -> t <= 0.0 ? 0.0 : Math.pow(2.0, 10.0 * t - 10.0));
        in.put("circ", t -> 1.0 - Math.sqrt(Math.max(0.0, 1.0 - t * t)));
        in.put("back", t -> (BACK + 1.0) * t * t * t - BACK * t * t);
        in.put("elastic", t -> t <= 0.0 ? 0.0 : t >= 1.0 ? 1.0
                : -Math.pow(2.0, 10.0 * t - 10.0) * Math.sin((t * 10.0 - 10.75) * (2.0 * Math.PI / 3.0)));
        in.put("bounce", t -> 1.0 - bounceOut(1.0 - t));
        in.forEach((name, ease) -> {
            final DoubleUnaryOperator out = t -> 1.0 - ease.applyAsDouble(1.0 - t);
            final DoubleUnaryOperator inOut = t -> t < 0.5
                    ? ease.applyAsDouble(2.0 * t) / 2.0
                    : 1.0 - ease.applyAsDouble(2.0 - 2.0 * t) / 2.0;
            functions.put("ease_in_" + name, eased(ease));
            functions.put("ease_out_" + name, eased(out));
            functions.put("ease_in_out_" + name, eased(inOut));
        });
        return Map.copyOf(functions);
    }

    private static double bounceOut(final double t) {
        final double n = 7.5625;
        final double d = 2.75;
        if (t < 1.0 / d) {
            return n * t * t;
        }
        if (t < 2.0 / d) {
            final double u = t - 1.5 / d;
            return n * u * u + 0.75;
        }
        if (t < 2.5 / d) {
            final double u = t - 2.25 / d;
            return n * u * u + 0.9375;
        }
        final double u = t - 2.625 / d;
        return n * u * u + 0.984375;
    }

    private static ObjectProperty eased(final DoubleUnaryOperator ease) {
        return function(arguments -> arguments[0] + (arguments[1] - arguments[0]) * ease.applyAsDouble(arguments[2]), 3);
    }

    private static ObjectProperty function(final java.util.function.Function<double[], Double> body, final int count) {
        final Function<Object> function = (context, arguments) -> {
            final double[] values = new double[count];
            for (int i = 0; i < count && i < arguments.length(); i++) {
                final Function.Argument argument = arguments.next();
                final Value value = argument == null ? null : argument.eval();
                values[i] = value == null ? 0.0 : value.getAsNumber();
            }
            final double result = body.apply(values);
            return NumberValue.of(Double.isFinite(result) ? result : 0.0);
        };
        return ObjectProperty.property(function, true);
    }
}
