/*
 * Stand-in for Minecraft's AvatarRenderState (plain stand-in of the host, see README): the render state of a
 * player-shaped entity: its skin, its posture (crouching, swimming and how far, gliding, riding), whether it
 * spectates, its arm swing and glide speed, the items in its hands and its worn equipment, and its cape's flap.
 */
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

public class AvatarRenderState extends LivingEntityRenderState {
    public PlayerSkin skin;
    public boolean isCrouching;
    public boolean isVisuallySwimming;
    public boolean isFallFlying;
    public boolean isPassenger;
    public boolean isSpectator;
    public float swimAmount;
    public float swingAnimation;
    public float speedValue = 1.0F;
    public float capeFlap;
    public ItemStack rightHandItemStack = ItemStack.EMPTY;
    public ItemStack leftHandItemStack = ItemStack.EMPTY;
    public final ItemStackRenderState rightHandItemState = new ItemStackRenderState();
    public final ItemStackRenderState leftHandItemState = new ItemStackRenderState();
    public final ItemStackRenderState headItem = new ItemStackRenderState();
    public ItemStack headEquipment = ItemStack.EMPTY;
    public ItemStack chestEquipment = ItemStack.EMPTY;
    public ItemStack legsEquipment = ItemStack.EMPTY;
    public ItemStack feetEquipment = ItemStack.EMPTY;
}
