/*
 * Replacement of extended ViaBedrock's HudVisibilityState, written from the mod's calls: the HUD elements the server
 * hid (DEFAULT: none), with its codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.raphimc.viabedrock.protocol.data.enums.bedrock.generated.HudElement;

public record HudVisibilityState(Set<HudElement> hidden) {
    public static final HudVisibilityState DEFAULT = new HudVisibilityState(Set.of());

    public static final Type<HudVisibilityState> TYPE = new Type<>(HudVisibilityState.class) {
        @Override
        public HudVisibilityState read(final ByteBuf buffer) {
            return new HudVisibilityState(Set.copyOf(ModelSupport.readList(buffer, b -> ModelSupport.readEnum(b, HudElement.values()))));
        }

        @Override
        public void write(final ByteBuf buffer, final HudVisibilityState value) {
            ModelSupport.writeList(buffer, List.copyOf(sorted(value.hidden())), ModelSupport::writeEnum);
        }
    };

    public HudVisibilityState {
        hidden = Set.copyOf(hidden);
    }

    public boolean hides(final HudElement element) {
        return hidden.contains(element);
    }

    private static Set<HudElement> sorted(final Set<HudElement> elements) {
        return elements.isEmpty() ? Set.of() : EnumSet.copyOf(elements);
    }
}
