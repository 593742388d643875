/*
 * Stand-in for Minecraft's Player (plain stand-in of the host, see README): a player with its profile, abilities and
 * food.
 */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.level.Level;

public class Player extends Avatar {
    private final GameProfile profile;
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    /// The menu open on the screen; the player's own inventory menu when no other is.
    public AbstractContainerMenu containerMenu = inventoryMenu;
    /// The bobber this player is fishing with, or null.
    public FishingHook fishing;
    protected int jumpTriggerTime;
    protected boolean wasUnderwater;

    public Player(final Level level, final GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        setUUID(profile.id());
        getAttributes().getInstance(Attributes.MOVEMENT_SPEED).setBaseValue(0.1);
    }

    public GameProfile getGameProfile() {
        return profile;
    }

    public Component getName() {
        return Component.literal(profile.name());
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    /// How far the player reaches blocks: its block interaction range attribute.
    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    /// Whether the player's eyes are in water, kept for the next tick.
    protected boolean updateIsUnderwater() {
        wasUnderwater = level().getBlockState(BlockPos.containing(getEyePosition())).getFluidState().is(FluidTags.WATER);
        return wasUnderwater;
    }

    /// Takes the pose the player's state asks for: fall flying, sleeping, swimming, crouching with the shift key down
    /// (unless flying), else standing.
    protected void updatePlayerPose() {
        // Unlike Minecraft, no spin attack pose and no check that the pose fits the space; fall
        // flying also comes before sleeping and swimming here.
        setPose(isFallFlying() ? Pose.FALL_FLYING : isSleeping() ? Pose.SLEEPING : isSwimming() ? Pose.SWIMMING
                : isShiftKeyDown() && !abilities.flying ? Pose.CROUCHING : Pose.STANDING);
    }

    /// Abilities changed; the host has no server to tell.
    public void onUpdateAbilities() {
    }
}
