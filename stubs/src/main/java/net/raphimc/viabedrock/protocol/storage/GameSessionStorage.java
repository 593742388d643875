/*
 * Replacement of extended ViaBedrock's GameSessionStorage, written from the mod's calls: the game settings of a
 * connection the mod reads; only whether the server mutes emote chat announcements.
 */
package net.raphimc.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

public final class GameSessionStorage implements StorableObject {
    private boolean emoteChatMuted;

    public boolean isEmoteChatMuted() {
        return emoteChatMuted;
    }

    public void setEmoteChatMuted(final boolean emoteChatMuted) {
        this.emoteChatMuted = emoteChatMuted;
    }
}
