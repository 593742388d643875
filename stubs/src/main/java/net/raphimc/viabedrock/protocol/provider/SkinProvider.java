/*
 * Replacement of extended ViaBedrock's skin provider, written from what the translator's login step needs: the skin
 * the client joins a Bedrock server with. This base answers the translator's own default skin (a blank 64x64 classic
 * skin on the vanilla skin pack's wide humanoid geometry); a mod installs its own through ViaBedrock.getProviders().
 */
package net.raphimc.viabedrock.protocol.provider;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.awt.image.BufferedImage;
import java.util.List;

import net.raphimc.viabedrock.protocol.BedrockProtocol;
import net.raphimc.viabedrock.protocol.data.DataValues;
import net.raphimc.viabedrock.protocol.model.SkinData;

public class SkinProvider {
    /// The skin the connection's login sends.
    public SkinData getClientSkin(final UserConnection user) {
        final String geometry = BedrockProtocol.MAPPINGS.getBedrockSkinPacks().get(DataValues.VANILLA_SKIN_PACK_KEY)
                .content().getSortedJson("geometry.json").toString();
        return new SkinData("default", "", "{\"geometry\":{\"default\":\"geometry.humanoid.custom\"}}",
                new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), List.of(), null, geometry, "", "", "", "default",
                "wide", "#0", List.of(), List.of(), false, false, false, true, false);
    }
}
