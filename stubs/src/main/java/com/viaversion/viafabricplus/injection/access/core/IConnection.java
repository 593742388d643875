/*
 * Stand-in for ViaFabricPlus core's IConnection (small working replacement, see README): the access interface the
 * core's mixin adds to the host's network Connection, handing out the protocol translator's connection of it (null
 * when the connection is not translated).
 */
package com.viaversion.viafabricplus.injection.access.core;

import com.viaversion.viaversion.api.connection.UserConnection;

public interface IConnection {
    UserConnection viaFabricPlus$getUserConnection();
}
