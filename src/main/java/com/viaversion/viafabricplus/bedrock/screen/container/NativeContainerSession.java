/*
 * Remembers which connection, menu and menu id the current container message belongs to, plus the
 * highest sequence accepted. accept rejects null inputs, a menu id mismatch, negative sequences
 * and any sequence not above the last one. Connections are compared by identity, and a new
 * connection resets everything first. current tells whether a given connection, menu and id still
 * match.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

final class NativeContainerSession<C, M> {
    private C connection;
    private long sequence = -1L;
    private M menu;
    private int menuId = -1;

    boolean accept(final C connection, final M menu, final int currentMenuId, final int messageMenuId, final long sequence) {
        if (connection == null || menu == null || currentMenuId != messageMenuId || sequence < 0L) {
            return false;
        }
        // After a connection change the sequence is back at -1, so sequence 0 from the new
        // connection is accepted.
        if (this.connection != connection) this.clear();
        if (sequence <= this.sequence) {
            return false;
        }
        this.connection = connection;
        this.menu = menu;
        this.menuId = currentMenuId;
        this.sequence = sequence;
        return true;
    }

    boolean current(final C connection, final M menu, final int menuId) {
        return this.connection == connection && this.menu == menu && this.menuId == menuId;
    }

    long sequence() {
        return this.sequence;
    }

    void close() {
        // The sequence is kept so older messages stay rejected after closing.
        this.menu = null;
        this.menuId = -1;
    }

    /**
     * Forgets the connection and sequence as well, so the next accept takes any sequence of 0 or
     * more.
     */
    void clear() {
        this.close();
        this.connection = null;
        this.sequence = -1L;
    }
}
