/*
 * Stand-in for Mojang's DataResult (plain stand-in of the host, see README): a decoded value or the reason it could
 * not be decoded.
 */
package com.mojang.serialization;

public final class DataResult<R> {
    private final R result;
    private final String error;

    private DataResult(final R result, final String error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(final R result) {
        return new DataResult<>(result, null);
    }

    public static <R> DataResult<R> error(final String message) {
        return new DataResult<>(null, message);
    }

    public R getOrThrow() {
        if (error != null) {
            throw new IllegalStateException(error);
        }
        return result;
    }
}
