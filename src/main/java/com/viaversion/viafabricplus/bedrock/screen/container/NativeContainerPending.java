/*
 * Holds a presentation that is waiting for container contents, bound to one connection, menu, menu
 * id and sequence, and valid for 100 time units. contents hands it out at most once: any call
 * clears it, and only a matching, unexpired call returns it.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

final class NativeContainerPending<C, M, P> {
    private final C connection;
    private final M menu;
    private final int menuId;
    private final long sequence;
    private final long deadline;
    private P presentation;

    NativeContainerPending(final C connection, final M menu, final int menuId, final long sequence, final long now, final P presentation) {
        // The sequence must be positive and the timestamp non-negative.
        if (connection == null || menu == null || presentation == null || sequence <= 0 || now < 0) throw new IllegalArgumentException("Invalid pending native menu");
        this.connection = connection;
        this.menu = menu;
        this.menuId = menuId;
        this.sequence = sequence;
        // addExact throws ArithmeticException instead of wrapping. For example, now 50 gives
        // deadline 150, so current holds for timestamps up to 149.
        this.deadline = Math.addExact(now, 100L);
        this.presentation = presentation;
    }

    boolean current(final C connection, final M menu, final int menuId, final long sequence, final long now) {
        // Connection and menu are compared by identity, not equals.
        return this.presentation != null && this.connection == connection && this.menu == menu && this.menuId == menuId && this.sequence == sequence && now < this.deadline;
    }

    P contents(final C connection, final M menu, final int menuId, final long sequence, final long now) {
        if (!current(connection, menu, menuId, sequence, now)) {
            this.presentation = null;
            return null;
        }
        final P result = this.presentation;
        this.presentation = null;
        return result;
    }
}
