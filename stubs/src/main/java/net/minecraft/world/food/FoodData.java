/*
 * Stand-in for Minecraft's FoodData (plain stand-in of the host, see README): a player's food level.
 */
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(final int foodLevel) {
        this.foodLevel = foodLevel;
    }
}
