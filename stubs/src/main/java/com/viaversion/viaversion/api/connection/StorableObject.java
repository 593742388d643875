/*
 * Stand-in for ViaVersion's StorableObject (small working replacement, see README): state kept per connection.
 */
package com.viaversion.viaversion.api.connection;

public interface StorableObject {
}
