/*
 * Binds cooking presentations to an owner and a container session and decides whether each
 * incoming message opens a new presentation, updates the current one or is dropped. begin() must
 * set an owner first; switching owners retires the presentation and clears the session. Every
 * per-menu call goes through current(), which yields the presentation only while the owner matches
 * and the session reports that menu as current. retirePresentation() retires the action tracker
 * and closes the session; it runs on owner change, capability loss, expiry, failure and clear.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viaversion.api.minecraft.item.Item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongSupplier;

import net.minecraft.world.item.ItemStack;
import net.raphimc.viabedrock.api.model.NativeCookingAction;
import net.raphimc.viabedrock.api.model.NativeCookingActionResult;
import net.raphimc.viabedrock.api.model.NativeCookingMessage;
import net.raphimc.viabedrock.api.model.NativeCookingProgress;

final class NativeCookingPresentationController<C, M> {

    private final NativeContainerSession<C, M> session = new NativeContainerSession<>();
    private final LongSupplier clock;
    private C owner;
    private NativeCookingPresentation presentation;
    private boolean capabilityAvailable;

    NativeCookingPresentationController() {
        this(System::nanoTime);
    }

    NativeCookingPresentationController(final LongSupplier clock) {
        this.clock = Objects.requireNonNull(clock);
    }

    void begin(final C owner) {
        if (owner == null) throw new IllegalArgumentException("Cooking play session is required");
        // Repeating begin with the same owner keeps all state.
        if (this.owner == owner) return;
        this.retirePresentation();
        this.session.clear();
        this.owner = owner;
        this.capabilityAvailable = false;
    }

    boolean accept(
            final C owner,
            final M menu,
            final int currentMenuId,
            final NativeCookingMessage message,
            final Function<Item, ItemStack> decode
    ) {
        if (owner == null || this.owner != owner || menu == null || currentMenuId != message.menuId()) return false;
        // A live presentation plus the same sequence means an in-place update; otherwise the
        // sequence must be newer. For example, with the session at 5 and no presentation,
        // sequences 5 and 4 are both dropped.
        final boolean update = this.current(owner, menu, currentMenuId) != null && this.session.sequence() == message.sequence();
        if (update) {
            final var previous = this.presentation.message();
            // Repeats the presentation's own update checks so that stale messages return before
            // any item is decoded.
            if (message.updateSequence() <= previous.updateSequence() || message.view().family() != previous.view().family()) {
                return false;
            }
        } else {
            if (message.sequence() <= this.session.sequence()) return false;
        }
        try {
            final Map<Integer, ItemStack> items = new HashMap<>();
            // Each item is copied before decoding, so the decoder works on a copy, not on the
            // message's item.
            message.recipeItems().forEach((id, item) -> items.put(id, decode.apply(item.copy())));
            if (update) return this.presentation.update(message, items);
            // The new presentation is built and validated before the session accepts the sequence,
            // so a message that fails validation never becomes current here.
            final var next = new NativeCookingPresentation(message, items, this.clock);
            if (!this.session.accept(owner, menu, currentMenuId, message.menuId(), message.sequence())) return false;
            // The old presentation's pending actions are retired before it is replaced.
            if (this.presentation != null) this.presentation.retire();
            this.presentation = next;
            return true;
        } catch (final RuntimeException unsupported) {
            // On failure, an update retires the current presentation; a new sequence is first
            // offered to the session and retires everything if accepted. Either way the exception
            // is rethrown.
            if (update || this.session.accept(owner, menu, currentMenuId, message.menuId(), message.sequence())) {
                this.retirePresentation();
            }
            throw unsupported;
        }
    }

    boolean progress(final C owner, final M menu, final int menuId, final NativeCookingProgress progress) {
        final var current = this.current(owner, menu, menuId);
        return current != null && current.update(progress);
    }

    NativeCookingPresentation current(final C owner, final M menu, final int menuId) {
        return this.owner == owner && this.session.current(owner, menu, menuId) ? this.presentation : null;
    }

    boolean action(
            final C owner,
            final M menu,
            final int menuId,
            final int recipe,
            final NativeCookingAction.Mode mode,
            final int controllerMode,
            final int phase,
            final Consumer<NativeCookingAction> sender
    ) {
        final var current = this.current(owner, menu, menuId);
        return current != null && current.action(recipe, mode, controllerMode, phase, sender);
    }

    boolean result(final C owner, final M menu, final int menuId, final NativeCookingActionResult result) {
        final var current = this.current(owner, menu, menuId);
        return current != null && current.result(result);
    }

    void retire(final C owner, final M menu, final int menuId) {
        if (this.current(owner, menu, menuId) != null) this.retirePresentation();
    }

    void capability(final C owner, final boolean available) {
        if (this.owner != owner) return;
        // Only a change from available to unavailable retires; the first report after begin just
        // records the value.
        if (this.capabilityAvailable && !available) {
            this.retirePresentation();
        }
        this.capabilityAvailable = available;
    }

    void tick(final C owner, final M menu, final int menuId) {
        // Retires when this menu is no longer current or the action tracker reports that it has
        // expired.
        if (this.owner == owner && (this.current(owner, menu, menuId) == null || this.presentation.expired())) {
            this.retirePresentation();
        }
    }

    void clear(final C owner) {
        if (this.owner != owner) return;
        this.retirePresentation();
        this.session.clear();
        this.owner = null;
        this.capabilityAvailable = false;
    }

    private void retirePresentation() {
        if (this.presentation != null) {
            this.presentation.retire();
        }
        this.presentation = null;
        // The session is closed even when no presentation exists.
        this.session.close();
    }

}
