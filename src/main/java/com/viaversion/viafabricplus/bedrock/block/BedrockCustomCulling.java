/*
 * Decides whether a custom block's face is drawn by checking the given rules against neighbours.
 * Each rule names a direction whose neighbour is looked up. The neighbour counts as full and
 * opaque from its custom occluding property when it has one, and from the vanilla solid-render
 * test otherwise. hidden then applies that opacity shortcut before the rule's matching condition.
 */
package com.viaversion.viafabricplus.bedrock.block;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.raphimc.viabedrock.api.model.CustomBlockCulling;
import net.raphimc.viabedrock.api.model.CustomBlockProperties;

public final class BedrockCustomCulling {
    private BedrockCustomCulling() {
    }

    public static boolean visible(
        final BlockGetter level,
        final BlockPos pos,
        final BlockState state,
        final List<CustomBlockCulling.Rule> rules
    ) {
        final Map<Integer, CustomBlockCulling.Definition> definitions = BedrockCustomBlockResources.currentCulling();
        final CustomBlockCulling.Definition own = definitions.get(Block.getId(state));
        // A block without its own culling definition is always visible and its rules are ignored.
        if (own == null) {
            return true;
        }
        for (final CustomBlockCulling.Rule rule : rules) {
            // Maps by constant name, so the two direction enums must share names or valueOf
            // throws.
            final Direction direction = Direction.valueOf(rule.direction().name());
            final BlockState neighbor = level.getBlockState(pos.relative(direction));
            final CustomBlockCulling.Definition other = definitions.get(Block.getId(neighbor));
            final CustomBlockProperties physical = BedrockCustomBlockResources.current().get(Block.getId(neighbor));
            final boolean opaque = physical != null ? physical.occluding() : neighbor.isSolidRender();
            // The first rule that hides the face decides; an empty rule list leaves it visible.
            if (hidden(own, other, opaque, rule)) {
                return false;
            }
        }
        return true;
    }

    static boolean hidden(
        final CustomBlockCulling.Definition own,
        final CustomBlockCulling.Definition other,
        final boolean fullAndOpaque,
        final CustomBlockCulling.Rule rule
    ) {
        // Checked before the null test so that a plain vanilla neighbour can still cull the face.
        if (rule.cullAgainstFullAndOpaque() && fullAndOpaque) {
            return true;
        }
        // A neighbour with no culling definition can hide the face only through the opacity branch
        // above.
        if (other == null) {
            return false;
        }
        return switch (rule.condition()) {
            // Empty identifiers and permutations never match, so two blocks with blank values do
            // not cull each other.
            case SAME_BLOCK -> !own.identifier().isEmpty() && own.identifier().equals(other.identifier());
            case SAME_BLOCK_PERMUTATION -> !own.permutation().isEmpty() && own.permutation().equals(other.permutation());
            // The undefined layer is excluded, so blocks that never set a layer do not cull each
            // other.
            case SAME_CULLING_LAYER -> !own.layer().isEmpty()
                && !own.layer().equals("minecraft:culling_layer.undefined")
                && own.layer().equals(other.layer());
            // Both blocks must declare the shared face, one in the rule's direction and the other
            // in its opposite, and covers must accept their facing slices.
            case DEFAULT -> own.directions().contains(rule.direction())
                && other.directions().contains(rule.direction().opposite())
                && CustomBlockCulling.covers(own.slice(rule.direction()), other.slice(rule.direction().opposite()));
        };
    }
}
