/*
 * Caps how much particle work may be pending at once with a shared atomic counter. acquire
 * reserves a slot, and complete runs the work, frees that slot and settles the caller's future.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Atomically admits a bounded amount of pending Bedrock particle work. */
final class BedrockParticlePending {
    private final AtomicInteger count = new AtomicInteger();
    private final int limit;

    BedrockParticlePending(int limit) { this.limit = limit; }

    /**
     * Increments first and undoes the increment on overflow, so at most limit reservations hold at
     * a time without any lock.
     */
    boolean acquire() {
        if (count.incrementAndGet() <= limit) return true;
        release();
        return false;
    }

    void release() { count.decrementAndGet(); }

    /**
     * Call only after a successful acquire, since it always releases a slot. A RuntimeException
     * from the operation goes to the future instead of the caller, and the slot is freed before
     * the future completes.
     */
    void complete(CompletableFuture<Boolean> started, BooleanSupplier operation) {
        boolean success = false;
        RuntimeException failure = null;
        try {
            success = operation.getAsBoolean();
        } catch (RuntimeException invalid) {
            failure = invalid;
        } finally {
            release();
        }
        if (failure == null) started.complete(success);
        else started.completeExceptionally(failure);
    }
}
