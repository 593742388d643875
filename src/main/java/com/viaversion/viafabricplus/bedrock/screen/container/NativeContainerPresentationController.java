/*
 * Coordinates which play session owns the native container UI, and whether a presentation can be
 * shown now or must wait for container contents. begin binds an owner. claim lets the session
 * accept a message and drops any pending presentation. offer returns the presentation directly, or
 * parks it as pending until contents arrive. contents marks contents received and releases the
 * pending presentation if it is still current, and tick discards stale state. All owner checks use
 * identity, and calls for any other owner are ignored.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

final class NativeContainerPresentationController<C, M, P> {
    private final NativeContainerSession<C, M> session = new NativeContainerSession<>();
    private NativeContainerPending<C, M, P> pending;
    private C owner;
    private C contentOwner;
    private M contentMenu;

    void begin(final C owner) {
        if (owner == null) throw new IllegalArgumentException("Native play session is required");
        // Beginning again with the same owner keeps existing state; a different owner clears
        // everything first.
        if (this.owner == owner) return;
        clear();
        this.owner = owner;
    }

    boolean claim(final C owner, final M menu, final int currentMenuId, final int messageMenuId, final long sequence) {
        if (owner == null || this.owner != owner) return false;
        final boolean accepted = this.session.accept(owner, menu, currentMenuId, messageMenuId, sequence);
        if (accepted) this.pending = null;
        return accepted;
    }

    P offer(final C owner, final M menu, final int menuId, final long sequence, final boolean awaitingContents, final long now, final P presentation) {
        // The sequence must match the one the session last accepted.
        if (!current(owner, menu, menuId) || this.session.sequence() != sequence) return null;
        // The presentation is returned at once when no contents are awaited, or when contents
        // already arrived for this owner and menu.
        if (!awaitingContents || this.contentOwner == owner && this.contentMenu == menu) return presentation;
        // Replaces any earlier pending presentation.
        this.pending = new NativeContainerPending<>(owner, menu, menuId, sequence, now, presentation);
        return null;
    }

    P contents(final C owner, final M menu, final int menuId, final long now) {
        if (owner == null || this.owner != owner || menu == null) return null;
        // The received-contents marker is recorded even when nothing is pending, so a later offer
        // for this menu returns directly.
        this.contentOwner = owner;
        this.contentMenu = menu;
        if (this.pending == null) return null;
        final P result = this.pending.contents(owner, menu, menuId, this.session.sequence(), now);
        this.pending = null;
        // The released presentation is checked against the session once more before it is
        // returned.
        return current(owner, menu, menuId) ? result : null;
    }

    void tick(final C owner, final M menu, final int menuId, final long now) {
        if (this.owner != owner) return;
        if (this.pending != null && (
            !current(owner, menu, menuId)
                || !this.pending.current(owner, menu, menuId, this.session.sequence(), now)
        )) this.pending = null;
        // A change of menu or owner resets the received-contents marker, so the next offer must
        // wait again.
        if (this.contentMenu != menu || this.contentOwner != owner) {
            this.contentOwner = null;
            this.contentMenu = null;
        }
    }

    boolean current(final C owner, final M menu, final int menuId) {
        return owner != null && this.owner == owner && this.session.current(owner, menu, menuId);
    }

    /**
     * Clears only when the given owner is the current one.
     */
    void clear(final C owner) {
        if (this.owner == owner) clear();
    }

    void clear() {
        this.owner = null;
        this.session.clear();
        this.pending = null;
        this.contentOwner = null;
        this.contentMenu = null;
    }
}
