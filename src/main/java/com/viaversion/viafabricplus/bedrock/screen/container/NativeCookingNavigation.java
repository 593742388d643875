/*
 * Handles the two native UI button targets that step the cooking screen's left panel tab back or
 * forward. supports compares a target with their symbols. mapped throws if a node maps them
 * without consuming the input. host accepts only input_panel or screen nodes whose every mapping
 * is one it can handle. transition turns a button event into new FurnaceOptions using
 * CookingNavigation.moveTab.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.Set;

import net.raphimc.viabedrock.api.resourcepack.ui.CookingNavigation;
import net.raphimc.viabedrock.api.resourcepack.ui.CookingUi;
import net.raphimc.viabedrock.protocol.model.FurnaceOptions;

final class NativeCookingNavigation {
    /**
     * The same two names that supports and transition resolve into symbols.
     */
    static final Set<String> TARGETS = Set.of("button.left_panel_tab_decrement", "button.left_panel_tab_increment");

    private NativeCookingNavigation() {}

    static boolean supports(final int target) {
        return target == NativeUiInput.symbol("button.left_panel_tab_decrement")
            || target == NativeUiInput.symbol("button.left_panel_tab_increment");
    }

    static boolean mapped(final NativeUiScene.Node node) {
        final var mappings = NativeUiInput.parse(node.properties()).mappings();
        // A navigation mapping that does not consume the input is refused, since it would also
        // pass the event on to inventory handling.
        if (mappings.stream().anyMatch(mapping -> supports(mapping.target()) && !mapping.consume())) {
            throw new IllegalArgumentException("Unsupported mixed native navigation and inventory dispatch");
        }
        return mappings.stream().anyMatch(mapping -> supports(mapping.target()));
    }

    static boolean host(final NativeUiScene.Node node) {
        // A node qualifies as host only when it has no wildcard option, no hover bindings and at
        // least one mapping. Each view-scope mapping must be a supported view target, and each
        // other mapping must be a navigation target.
        if (!Set.of("input_panel", "screen").contains(node.type())) return false;
        final var input = NativeUiInput.parse(node.properties());
        return !input.options().wildcard() && input.hoverBindings().isEmpty() && !input.mappings().isEmpty()
            && input.mappings().stream().allMatch(mapping -> mapping.scope() == NativeUiInput.Scope.VIEW
            ? NativeContainerInput.supportsViewTarget(mapping.target()) : supports(mapping.target()));
    }

    static Transition transition(final FurnaceOptions current, final CookingUi.Book book, final NativeUiInput.ButtonEvent event) {
        if (!supports(event.target())) throw new IllegalArgumentException("Unknown native cooking navigation action");
        // Events that are not transitions keep the current options and ask for no refresh.
        if (!event.transition()) return new Transition(current, false);

        // Decrement moves the tab by -1; the only other accepted target, increment, moves it by
        // +1.
        final int delta = event.target() == NativeUiInput.symbol("button.left_panel_tab_decrement") ? -1 : 1;
        final var next = CookingNavigation.moveTab(book.forcedRecipeBookLayout(), current.layout(), book.foodCount(), book.itemCount(), book.blockCount(), current.leftTab(), delta);
        // Only the left tab changes; when moveTab reports no refresh, the same options object
        // comes back.
        return new Transition(next.refresh()
            ? new FurnaceOptions(current.furnaceType(), next.tab(), current.filtering(), current.layout())
            : current, next.refresh());
    }

    record Transition(FurnaceOptions options, boolean refresh) {}
}
