/*
 * Loads a particle dependency graph breadth-first from a root name. Each level resolves all its
 * new names in parallel and merges their child names; the next level runs on the executor only
 * after the whole level finishes, so levels never overlap on the shared visited set. A resolver
 * failure counts as having no children. visited caps the number of distinct names at limit, and
 * the returned future completes once a level finds nothing new.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;

final class BedrockParticleGraph {
    private BedrockParticleGraph() {
    }

    static CompletableFuture<Void> load(
            String root,
            int limit,
            Function<String, CompletableFuture<Set<String>>> resolver,
            Executor executor
    ) {
        return load(List.of(root), limit, new LinkedHashSet<>(), resolver, executor);
    }

    private static CompletableFuture<Void> load(
            List<String> names,
            int limit,
            Set<String> visited,
            Function<String, CompletableFuture<Set<String>>> resolver,
            Executor executor
    ) {
        List<CompletableFuture<Set<String>>> pending = new ArrayList<>();
        for (var name : names) {
            // Names already seen are skipped. The size check after adding allows exactly limit
            // names: with limit 2, a root with children a and b fails when b is added.
            if (!visited.add(name)) {
                continue;
            }
            if (visited.size() > limit) {
                return CompletableFuture.failedFuture(
                        new IOException("Particle dependency graph exceeds its limit"));
            }
            pending.add(resolver.apply(name).handle((children, error) ->
                    error == null ? children : Set.of()));
        }
        if (pending.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.allOf(pending.toArray(CompletableFuture[]::new))
                .thenComposeAsync(v -> {
                    var children = new LinkedHashSet<String>();
                    for (var future : pending) {
                        children.addAll(future.join());
                    }
                    // Drops children reached at any earlier level, so only new names are passed to
                    // the next level.
                    children.removeAll(visited);
                    return load(List.copyOf(children), limit, visited, resolver, executor);
                }, executor);
    }
}
