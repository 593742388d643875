/*
 * Stand-in for Minecraft's Player (plain stand-in of the host, see README).
 */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final GameProfile profile;

    public Player(final Level level, final GameProfile profile) {
        super(level, profile.id(), 0.6F, 1.8F, 1.62F);
        this.profile = profile;
    }

    public GameProfile getGameProfile() {
        return profile;
    }
}
