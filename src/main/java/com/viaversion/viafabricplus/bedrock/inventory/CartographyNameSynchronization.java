/*
 * Counts local name edits so that any acknowledgement older than the latest edit is rejected.
 */
package com.viaversion.viafabricplus.bedrock.inventory;

public final class CartographyNameSynchronization {
    private int sent;

    public CartographyNameSynchronization(final int acknowledged) {
        sent = acknowledged;
    }

    public void edited() {
        sent++;
    }

    /**
     * Starting from 3, two edits make sent 5; acknowledging 4 then returns false, while 5 or 7 is
     * accepted and adopted.
     */
    public boolean acknowledge(final int acknowledged) {
        if (acknowledged < sent) return false;
        sent = acknowledged;
        return true;
    }
}
