/*
 * Stand-in for ViaVersion's StoredObject (small working replacement, see README): connection storage that knows the
 * connection it is stored in.
 */
package com.viaversion.viaversion.api.connection;

public abstract class StoredObject implements StorableObject {
    private final UserConnection user;

    protected StoredObject(final UserConnection user) {
        this.user = user;
    }

    public UserConnection user() {
        return user;
    }
}
