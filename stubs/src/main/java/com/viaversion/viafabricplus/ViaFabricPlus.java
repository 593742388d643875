/*
 * Stand-in for ViaFabricPlus core (small working replacement, see README): the target version, the protocol
 * translator's connection, the accounts and the settings groups.
 */
package com.viaversion.viafabricplus;

import com.viaversion.viafabricplus.api.settings.base.SettingGroup;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import net.raphimc.minecraftauth.bedrock.BedrockAuthManager;

public final class ViaFabricPlus {
    private static final ViaFabricPlus API = new ViaFabricPlus();
    private final List<SettingGroup> settingGroups = new CopyOnWriteArrayList<>();
    private final AtomicReference<BedrockAuthManager> bedrockAccount = new AtomicReference<>();
    private volatile ProtocolVersion targetVersion;
    private volatile UserConnection userConnection;

    private ViaFabricPlus() {
    }

    public static ViaFabricPlus api() {
        return API;
    }

    public ProtocolVersion targetVersion() {
        return targetVersion;
    }

    public UserConnection userConnection() {
        return userConnection;
    }

    /// Called by ConnectionUtil when a connection to a server starts or ends.
    public void setConnection(final ProtocolVersion targetVersion, final UserConnection userConnection) {
        this.targetVersion = targetVersion;
        this.userConnection = userConnection;
    }

    /// The saved Bedrock account, empty until a sign-in sets it.
    public AtomicReference<BedrockAuthManager> bedrockAccount() {
        return bedrockAccount;
    }

    public void registerSettingGroup(final SettingGroup group) {
        settingGroups.add(group);
    }

    public List<SettingGroup> settingGroups() {
        return List.copyOf(settingGroups);
    }
}
