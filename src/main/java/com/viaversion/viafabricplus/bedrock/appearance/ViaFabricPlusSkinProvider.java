package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.io.IOException;

import net.raphimc.viabedrock.protocol.model.SkinData;
import net.raphimc.viabedrock.protocol.provider.SkinProvider;

/// Joins with the character chosen in the dressing room for the signed-in account, sent as `BedrockSkinChange`
/// sends a change; the default skin, or a saved character that cannot be read, leaves the translator's own.
public final class ViaFabricPlusSkinProvider extends SkinProvider {
    @Override
    public SkinData getClientSkin(final UserConnection user) {
        try {
            final BedrockAppearanceStore.Appearance appearance = ViaFabricPlusBedrock.impl().appearances()
                .load(BedrockAppearanceStore.accountId(ViaFabricPlusBedrock.impl().account().get()));
            // A null skin (the default character) falls through to the translator's own skin.
            final SkinData skin = BedrockSkinChange.skinData(appearance, BedrockSkinChange.geometryData(appearance));
            if (skin != null) {
                return skin;
            }
        } catch (final IOException e) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not load the chosen Bedrock character", e);
        }
        // This is also reached after a logged failure, so an unreadable saved character still
        // joins with the default skin.
        return super.getClientSkin(user);
    }
}
