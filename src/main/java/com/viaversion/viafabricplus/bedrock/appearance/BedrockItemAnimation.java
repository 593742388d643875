/*
 * Holds a snapshot of a holder's main-hand and off-hand items (both as held and as rendered) plus
 * a remaining use-tick count, and exposes them to Bedrock-style animation expressions. queries()
 * and equipmentQueries() return name-keyed maps that mix plain numbers with Query lambdas, which
 * are only evaluated when an expression calls them. Those lambdas pick an item through hand() or
 * remaining() from their hand argument. Use.variables() separately derives startup, interval and
 * held-action variables for an item being used. Throughout, an Item with an empty name stands for
 * no item.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.List;
import java.util.Map;

import net.raphimc.viabedrock.protocol.model.ItemAnimationData;

public record BedrockItemAnimation(Item mainHand, Item offHand, Item renderedMainHand, Item renderedOffHand, int remainingTicks) {
    /**
     * Takes the amount by which totalDuration exceeds coolDown away from maxUseTicks and floors
     * the result at 0, using long arithmetic so the subtraction cannot overflow. For example,
     * maxUseTicks 32, totalDuration 100 and coolDown 90 give 32 - 10 = 22, while a coolDown above
     * totalDuration gives the full 32.
     */
    public static int remainingTicks(int maxUseTicks, int totalDuration, int coolDown, boolean itemInUse) {
        if (!itemInUse || coolDown <= 0 || maxUseTicks <= 0) return 0;
        return (int) Math.max(0L, maxUseTicks - Math.max(0L, (long) totalDuration - coolDown));
    }

    public record Item(String name, int maxUseTicks, boolean charged, ItemAnimationData animation) {
        /**
         * The empty name is what the variables and queries below test to mean the hand holds
         * nothing.
         */
        public static final Item EMPTY = new Item("", 0, false, ItemAnimationData.EMPTY);

        public static Item fromIdentifiers(String viaBedrockIdentifier, String translationIdentifier, int maxUseTicks, boolean charged, ItemAnimationData animation) {
            // Drops everything up to and including the first colon, so "minecraft:trident" becomes
            // "trident". With no colon, indexOf returns -1 and the whole string is kept; a null or
            // empty identifier falls back to the translation identifier.
            final String identifier = viaBedrockIdentifier != null && !viaBedrockIdentifier.isEmpty() ? viaBedrockIdentifier.substring(viaBedrockIdentifier.indexOf(':') + 1) : translationIdentifier;
            // A use duration carried in the animation data overrides the maxUseTicks passed in.
            return new Item(identifier, animation.useDurationTicks() == null ? maxUseTicks : animation.useDurationTicks(), charged, animation);
        }
    }

    public enum Action { OTHER, TRIDENT, SPYGLASS, GOAT_HORN, BRUSH }

    public record Use(Item activeItem, Item mainHand, int remainingTicks, Action mainHandAction) {
        /**
         * Startup progress moves from 0 to 1 while more than 24 ticks remain. With max 40 and
         * remaining 32, interval is 24 - 32 = -8 and startup is 16, so progress is 1 - 8/16 = 0.5.
         * Once fewer than 24 ticks remain it stays at 1, and interval progress cycles 0, 0.25,
         * 0.5, 0.75 through its low two bits.
         */
        public Map<String, Float> variables() {
            final boolean active = !this.activeItem.name().isEmpty();
            final int elapsed = this.activeItem.maxUseTicks() - this.remainingTicks;
            final int startup = this.activeItem.maxUseTicks() - 24;
            final int interval = elapsed - startup;
            // The held-action flags need both a named main-hand item and ticks left; otherwise
            // every action variable is 0.
            final boolean specializedHand = !this.mainHand.name().isEmpty() && this.remainingTicks > 0;
            final boolean brandish = specializedHand && this.mainHandAction == Action.TRIDENT;
            // The spear charge grows by 0.1 per tick used on the main-hand item and clamps to 1,
            // so 5 used ticks give 0.5.
            return Map.of(
                "use_item_startup_progress", active ? interval > 0 ? 1F : 1F - (float) -interval / startup : 0F,
                "use_item_interval_progress", active && interval > 0 ? (interval & 3) * 0.25F : 0F,
                "is_brandishing_spear", brandish ? 1F : 0F,
                "charge_amount", brandish ? Math.clamp((this.mainHand.maxUseTicks() - this.remainingTicks) / 10F, 0F, 1F) : 0F,
                "is_holding_spyglass", specializedHand && this.mainHandAction == Action.SPYGLASS ? 1F : 0F,
                "is_tooting_goat_horn", specializedHand && this.mainHandAction == Action.GOAT_HORN ? 1F : 0F,
                "is_using_brush", specializedHand && this.mainHandAction == Action.BRUSH ? 1F : 0F
            );
        }
    }

    /**
     * Fixed values are computed once when this map is built. Kinetic-weapon fields fall back to 0
     * without kinetic data, and the swing duration is converted from ticks to seconds at 0.05 per
     * tick, defaulting to 6 ticks, which is 0.3.
     */
    public Map<String, Object> queries() {
        final ItemAnimationData.KineticWeapon kinetic = this.mainHand.animation().kineticWeapon();
        final Integer baseSwingAnimationDurationTicks = this.mainHand.animation().swingDurationTicks();
        return Map.of(
            "kinetic_weapon_delay", kinetic == null ? 0 : kinetic.delay(),
            "kinetic_weapon_damage_duration", kinetic == null ? 0 : kinetic.damageDuration(),
            "kinetic_weapon_knockback_duration", kinetic == null ? 0 : kinetic.knockbackDuration(),
            "kinetic_weapon_dismount_duration", kinetic == null ? 0 : kinetic.dismountDuration(),
            "base_swing_duration", (baseSwingAnimationDurationTicks == null ? 6 : baseSwingAnimationDurationTicks) * 0.05F,
            "main_hand_item_use_duration", this.mainHand.name().isEmpty() ? 0 : remainingTicks,
            "main_hand_item_max_duration", this.mainHand.name().isEmpty() ? 0 : this.mainHand.maxUseTicks(),
            "item_remaining_use_duration", (BedrockActorAnimation.Query) this::remaining,
            "item_is_charged", (BedrockActorAnimation.Query) arguments -> {
                // Accepts the same hand arguments as hand(); an unknown hand gives null and so
                // false.
                final Item item = hand(arguments, false);
                return item != null && item.charged();
            },
            "get_equipped_item_name", (BedrockActorAnimation.Query) arguments -> {
                // A second argument that is a non-zero number switches the lookup to the rendered
                // variant of the hand.
                final boolean rendered = arguments.size() == 2 && arguments.get(1) instanceof Number number && number.floatValue() != 0F;
                final Item item = hand(arguments, rendered);
                return item == null ? "" : item.name();
            }
        );
    }

    /**
     * Map.copyOf takes a fixed copy of the equipment, so later changes to the caller's map are not
     * seen, and it rejects null keys or values.
     */
    public static Map<String, Object> equipmentQueries(Map<String, Item> equipment) {
        final Map<String, Item> itemsByHand = Map.copyOf(equipment);
        return Map.of(
            "equipped_item_any_tag", (BedrockActorAnimation.Query) arguments -> {
                // Needs a hand name followed by at least one tag. The query is true as soon as any
                // string tag is in the item's animation tags; non-string tags are skipped.
                if (arguments.size() < 2 || !(arguments.getFirst() instanceof String hand)) return false;
                final Item item = itemsByHand.get(hand);
                if (item == null) return false;
                for (final var tag : arguments.subList(1, arguments.size())) {
                    if (tag instanceof String string && item.animation().tags().contains(string)) return true;
                }
                return false;
            }
        );
    }

    /**
     * With no arguments, the result is the main hand. A numeric hand is truncated, so 1.7 selects
     * the off hand, while NaN, infinities and numbers outside 0 and 1 give null.
     */
    private Item hand(List<Object> arguments, boolean rendered) {
        if (arguments.isEmpty() || "main_hand".equals(arguments.getFirst())) return rendered ? this.renderedMainHand : this.mainHand;
        if ("off_hand".equals(arguments.getFirst())) return rendered ? this.renderedOffHand : this.offHand;
        if (!(arguments.getFirst() instanceof Number number) || !Float.isFinite(number.floatValue())) return null;
        return switch ((int) number.floatValue()) {
            case 0 -> rendered ? this.renderedMainHand : this.mainHand;
            case 1 -> rendered ? this.renderedOffHand : this.offHand;
            default -> null;
        };
    }

    /**
     * Accepts either no arguments, one number, a hand name, or a hand name followed by a number.
     * Any other shape returns 0.
     */
    private float remaining(List<Object> arguments) {
        if (arguments.size() > 2) return 0F;
        Item item = this.mainHand;
        Number normalize = null;
        if (!arguments.isEmpty()) {
            if (arguments.getFirst() instanceof String hand) {
                item = switch (hand) {
                    case "main_hand" -> this.mainHand;
                    case "off_hand" -> this.offHand;
                    default -> null;
                };
                if (arguments.size() == 2) {
                    if (!(arguments.get(1) instanceof Number number)) return 0F;
                    normalize = number;
                }
            } else if (arguments.getFirst() instanceof Number number && arguments.size() == 1) {
                normalize = number;
            } else {
                return 0F;
            }
        }
        if (item == null || item.name().isEmpty()) return 0F;
        // Without a normalizing factor, the result is the remaining time in seconds, for example
        // 40 ticks giving 2.0.
        if (normalize == null) return this.remainingTicks * 0.05F;
        if (item.maxUseTicks() < 1) return 0F;
        // Scales the factor by the fraction of use left: 16 of 32 ticks with factor 2 gives 1.0. A
        // maxUseTicks below 1 is excluded above to avoid dividing by zero.
        return normalize.floatValue() * Math.clamp((float) this.remainingTicks / item.maxUseTicks(), 0F, 1F);
    }
}
