/*
 * Replaces the message a confirm screen shows with a new text component.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import net.minecraft.network.chat.Component;

public interface IConfirmScreen {

    void viaFabricPlusBedrock$updateMessage(Component newMessage);
}
