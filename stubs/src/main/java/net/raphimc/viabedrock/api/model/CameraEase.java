/*
 * Replacement of extended ViaBedrock's CameraEase, written from the mod's calls: the Bedrock easing curves by their
 * Bedrock names (linear, spring, and in_/out_/in_out_ of quad, cubic, quart, quint, sine, expo, circ, bounce, back and
 * elastic), each mapping progress 0..1 to an eased factor that starts at 0 and ends at 1.
 */
package net.raphimc.viabedrock.api.model;

import java.util.Locale;

public enum CameraEase {
    LINEAR,
    SPRING,
    IN_QUAD,
    OUT_QUAD,
    IN_OUT_QUAD,
    IN_CUBIC,
    OUT_CUBIC,
    IN_OUT_CUBIC,
    IN_QUART,
    OUT_QUART,
    IN_OUT_QUART,
    IN_QUINT,
    OUT_QUINT,
    IN_OUT_QUINT,
    IN_SINE,
    OUT_SINE,
    IN_OUT_SINE,
    IN_EXPO,
    OUT_EXPO,
    IN_OUT_EXPO,
    IN_CIRC,
    OUT_CIRC,
    IN_OUT_CIRC,
    IN_BOUNCE,
    OUT_BOUNCE,
    IN_OUT_BOUNCE,
    IN_BACK,
    OUT_BACK,
    IN_OUT_BACK,
    IN_ELASTIC,
    OUT_ELASTIC,
    IN_OUT_ELASTIC;

    /// Overshoot of the back curves.
    private static final double BACK = 1.70158;
    /// Overshoot of the in_out back curve.
    private static final double BACK_IN_OUT = BACK * 1.525;

    private final String bedrockName = name().toLowerCase(Locale.ROOT);

    /// The ease of a Bedrock name (e.g. "in_out_quad"); IllegalArgumentException for an unknown name.
    public static CameraEase fromName(final String name) {
        if (name != null) {
            final String key = name.trim().toLowerCase(Locale.ROOT);
            for (final CameraEase ease : values()) {
                if (ease.bedrockName.equals(key)) {
                    return ease;
                }
            }
        }
        throw new IllegalArgumentException("Unknown Bedrock easing " + name);
    }

    public String bedrockName() {
        return bedrockName;
    }

    /// The eased factor at progress (clamped to 0..1).
    public float factor(final float progress) {
        final double t = Math.clamp(progress, 0.0F, 1.0F);
        if (t == 0.0 || t == 1.0) {
            return (float) t;
        }
        return (float) switch (this) {
            case LINEAR -> t;
            case SPRING -> (Math.sin(t * Math.PI * (0.2 + 2.5 * t * t * t)) * Math.pow(1.0 - t, 2.2) + t) * (1.0 + 1.2 * (1.0 - t));
            case IN_QUAD -> power(t, 2);
            case OUT_QUAD -> 1.0 - power(1.0 - t, 2);
            case IN_OUT_QUAD -> inOutPower(t, 2);
            case IN_CUBIC -> power(t, 3);
            case OUT_CUBIC -> 1.0 - power(1.0 - t, 3);
            case IN_OUT_CUBIC -> inOutPower(t, 3);
            case IN_QUART -> power(t, 4);
            case OUT_QUART -> 1.0 - power(1.0 - t, 4);
            case IN_OUT_QUART -> inOutPower(t, 4);
            case IN_QUINT -> power(t, 5);
            case OUT_QUINT -> 1.0 - power(1.0 - t, 5);
            case IN_OUT_QUINT -> inOutPower(t, 5);
            case IN_SINE -> 1.0 - Math.cos(t * Math.PI / 2.0);
            case OUT_SINE -> Math.sin(t * Math.PI / 2.0);
            case IN_OUT_SINE -> (1.0 - Math.cos(t * Math.PI)) / 2.0;
            case IN_EXPO -> Math.pow(2.0, 10.0 * t - 10.0);
            case OUT_EXPO -> 1.0 - Math.pow(2.0, -10.0 * t);
            case IN_OUT_EXPO -> t < 0.5 ? Math.pow(2.0, 20.0 * t - 10.0) / 2.0 : (2.0 - Math.pow(2.0, -20.0 * t + 10.0)) / 2.0;
            case IN_CIRC -> 1.0 - Math.sqrt(1.0 - t * t);
            case OUT_CIRC -> Math.sqrt(1.0 - (t - 1.0) * (t - 1.0));
            case IN_OUT_CIRC -> t < 0.5 ? (1.0 - Math.sqrt(1.0 - 4.0 * t * t)) / 2.0
                    : (Math.sqrt(1.0 - power(-2.0 * t + 2.0, 2)) + 1.0) / 2.0;
            case IN_BOUNCE -> 1.0 - bounce(1.0 - t);
            case OUT_BOUNCE -> bounce(t);
            case IN_OUT_BOUNCE -> t < 0.5 ? (1.0 - bounce(1.0 - 2.0 * t)) / 2.0 : (1.0 + bounce(2.0 * t - 1.0)) / 2.0;
            case IN_BACK -> (BACK + 1.0) * t * t * t - BACK * t * t;
            case OUT_BACK -> 1.0 + (BACK + 1.0) * power(t - 1.0, 3) + BACK * power(t - 1.0, 2);
            case IN_OUT_BACK -> t < 0.5
                    ? power(2.0 * t, 2) * ((BACK_IN_OUT + 1.0) * 2.0 * t - BACK_IN_OUT) / 2.0
                    : (power(2.0 * t - 2.0, 2) * ((BACK_IN_OUT + 1.0) * (2.0 * t - 2.0) + BACK_IN_OUT) + 2.0) / 2.0;
            case IN_ELASTIC -> -Math.pow(2.0, 10.0 * t - 10.0) * Math.sin((10.0 * t - 10.75) * (2.0 * Math.PI / 3.0));
            case OUT_ELASTIC -> Math.pow(2.0, -10.0 * t) * Math.sin((10.0 * t - 0.75) * (2.0 * Math.PI / 3.0)) + 1.0;
            case IN_OUT_ELASTIC -> t < 0.5
                    ? -(Math.pow(2.0, 20.0 * t - 10.0) * Math.sin((20.0 * t - 11.125) * (2.0 * Math.PI / 4.5))) / 2.0
                    : Math.pow(2.0, -20.0 * t + 10.0) * Math.sin((20.0 * t - 11.125) * (2.0 * Math.PI / 4.5)) / 2.0 + 1.0;
        };
    }

    private static double power(final double value, final int exponent) {
        double result = 1.0;
        for (int i = 0; i < exponent; i++) {
            result *= value;
        }
        return result;
    }

    /// The in_out curve of t^exponent: the in half, then the mirrored out half.
    private static double inOutPower(final double t, final int exponent) {
        return t < 0.5 ? power(2.0, exponent - 1) * power(t, exponent) : 1.0 - power(-2.0 * t + 2.0, exponent) / 2.0;
    }

    /// The out bounce curve: a fall with three rebounds of shrinking height.
    private static double bounce(final double t) {
        final double n = 7.5625;
        final double d = 2.75;
        if (t < 1.0 / d) {
            return n * t * t;
        } else if (t < 2.0 / d) {
            final double x = t - 1.5 / d;
            return n * x * x + 0.75;
        } else if (t < 2.5 / d) {
            final double x = t - 2.25 / d;
            return n * x * x + 0.9375;
        }
        final double x = t - 2.625 / d;
        return n * x * x + 0.984375;
    }
}
