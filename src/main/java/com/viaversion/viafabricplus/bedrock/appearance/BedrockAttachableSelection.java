/*
 * Chooses an attachable definition for an item by evaluating each candidate's condition expression
 * as Molang against the current animation frame's queries, variables and context, extended with
 * has_property and property queries over the item's properties. Parsed conditions are cached by
 * expression text. The shared evaluator is reconfigured at the start of every select call, so one
 * select must finish before another on the same instance sets new state.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation.Query;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockMolang.Program;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.raphimc.viabedrock.api.resourcepack.definition.AttachableDefinitions;
import net.raphimc.viabedrock.api.resourcepack.definition.AttachableDefinitions.AttachableDefinition;

public final class BedrockAttachableSelection {
    /**
     * One evaluator reused across calls; its queries, variables and context are replaced by each
     * select.
     */
    private final BedrockMolang molang = new BedrockMolang();
    // Access-ordered cache of parsed conditions, evicting the least recently used beyond 256 entries
    private final Map<String, Program> conditions = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(final Map.Entry<String, Program> eldest) {
            return this.size() > 256;
        }
    };

    public AttachableDefinition select(final AttachableDefinitions definitions, final String item, final Map<String, Object> properties, final BedrockActorAnimation.Frame frame) throws IOException {
        // Copied so the added property queries do not alter the frame's own map.
        final Map<String, Object> queries = new HashMap<>(frame.queries());
        queries.put("has_property", (Query) names -> !names.isEmpty() && properties.containsKey(names.getFirst().toString()));
        // A missing argument or absent property yields 0f, e.g. property("size") with no "size"
        // key.
        queries.put("property", (Query) names -> names.isEmpty() ? 0f : properties.getOrDefault(names.getFirst().toString(), 0f));
        // These must be set before selectItem, because matches evaluates against whatever state
        // the evaluator holds.
        this.molang.queries(queries);
        this.molang.variables(frame.variables());
        this.molang.context(frame.context());
        try {
            return definitions.selectItem(item, this::matches);
        } catch (final UncheckedIOException e) {
            // Unwrap the IOException tunneled out of the condition predicate
            throw e.getCause();
        }
    }

    /**
     * Used as the condition predicate; a checked IOException cannot pass through it, so it is
     * wrapped and unwrapped again in select.
     */
    private boolean matches(final String expression) {
        try {
            Program program = this.conditions.get(expression);
            if (program == null) {
                // Each condition is parsed as a one-statement script and cached so repeated
                // selections skip parsing.
                program = Program.script(List.of(expression));
                this.conditions.put(expression, program);
            }
            return this.molang.value(program).getAsBoolean();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
