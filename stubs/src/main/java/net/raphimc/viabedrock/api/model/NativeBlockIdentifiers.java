/*
 * Replacement of extended ViaBedrock's NativeBlockIdentifiers, written from the mod's calls: the messages that mirror
 * the Bedrock block palette of the world to the client, per dimension: a Reset (the world's height range and its
 * runtime-id palette, each entry a Bedrock block name with the Java block state id of the liquid it holds, -1 none),
 * a Section (the palette indices of a 16x16x16 section, one array per block layer, -1 empty), an Update (one block of
 * one layer) and a Forget (a chunk column unloaded), with their codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public sealed interface NativeBlockIdentifiers permits NativeBlockIdentifiers.Reset, NativeBlockIdentifiers.Section,
        NativeBlockIdentifiers.Update, NativeBlockIdentifiers.Forget {
    /// Blocks in a section, indexed (y << 8) | (z << 4) | x.
    int SECTION_VOLUME = 4096;
    /// Most block layers a section carries.
    int MAX_LAYERS = 4;

    Type<NativeBlockIdentifiers> TYPE = new Type<>(NativeBlockIdentifiers.class) {
        @Override
        public NativeBlockIdentifiers read(final ByteBuf buffer) {
            final byte kind = buffer.readByte();
            final int dimension = buffer.readInt();
            return switch (kind) {
                case 0 -> new Reset(dimension, buffer.readInt(), buffer.readInt(), ModelSupport.readList(buffer,
                        b -> new Block(readName(b), b.readInt())));
                case 1 -> {
                    final int chunkX = buffer.readInt();
                    final int sectionY = buffer.readInt();
                    final int chunkZ = buffer.readInt();
                    yield new Section(dimension, chunkX, sectionY, chunkZ, ModelSupport.readList(buffer, b -> {
                        final int[] layer = new int[SECTION_VOLUME];
                        for (int i = 0; i < layer.length; i++) {
                            layer[i] = Types.VAR_INT.readPrimitive(b) - 1;
                        }
                        return layer;
                    }));
                }
                case 2 -> new Update(dimension, new BlockPosition(buffer.readInt(), buffer.readInt(), buffer.readInt()),
                        buffer.readInt(), buffer.readInt());
                case 3 -> new Forget(dimension, buffer.readInt(), buffer.readInt());
                default -> throw new IllegalArgumentException("Unknown block identifier message " + kind);
            };
        }

        @Override
        public void write(final ByteBuf buffer, final NativeBlockIdentifiers value) {
            switch (value) {
                case Reset reset -> {
                    buffer.writeByte(0);
                    buffer.writeInt(reset.dimension());
                    buffer.writeInt(reset.minY());
                    buffer.writeInt(reset.height());
                    ModelSupport.writeList(buffer, reset.palette(), (b, block) -> {
                        writeName(b, block.name());
                        b.writeInt(block.fluidJavaId());
                    });
                }
                case Section section -> {
                    buffer.writeByte(1);
                    buffer.writeInt(section.dimension());
                    buffer.writeInt(section.chunkX());
                    buffer.writeInt(section.sectionY());
                    buffer.writeInt(section.chunkZ());
                    ModelSupport.writeList(buffer, section.layers(), (b, layer) -> {
                        for (final int index : layer) {
                            Types.VAR_INT.writePrimitive(b, index + 1);
                        }
                    });
                }
                case Update update -> {
                    buffer.writeByte(2);
                    buffer.writeInt(update.dimension());
                    buffer.writeInt(update.position().x());
                    buffer.writeInt(update.position().y());
                    buffer.writeInt(update.position().z());
                    buffer.writeInt(update.layer());
                    buffer.writeInt(update.paletteIndex());
                }
                case Forget forget -> {
                    buffer.writeByte(3);
                    buffer.writeInt(forget.dimension());
                    buffer.writeInt(forget.chunkX());
                    buffer.writeInt(forget.chunkZ());
                }
            }
        }

        private static Name readName(final ByteBuf buffer) {
            final String identifier = ModelSupport.readString(buffer);
            final List<String[]> states = ModelSupport.readList(buffer,
                    b -> new String[]{ModelSupport.readString(b), ModelSupport.readString(b)});
            final Map<String, String> map = new TreeMap<>();
            for (final String[] state : states) {
                map.put(state[0], state[1]);
            }
            return new Name(identifier, map);
        }

        private static void writeName(final ByteBuf buffer, final Name name) {
            ModelSupport.writeString(buffer, name.identifier());
            ModelSupport.writeList(buffer, List.copyOf(new TreeMap<>(name.states()).entrySet()), (b, state) -> {
                ModelSupport.writeString(b, state.getKey());
                ModelSupport.writeString(b, state.getValue());
            });
        }
    };

    /// The dimension the message belongs to.
    int dimension();

    /// A Bedrock block: its identifier ("minecraft:water") and block states.
    record Name(String identifier, Map<String, String> states) {
        public Name {
            states = Map.copyOf(states);
        }
    }

    /// A palette entry: the block and the Java block state id of the liquid in it, -1 when it holds none.
    record Block(Name name, int fluidJavaId) {
    }

    /// A new world: blocks from minY for height blocks, and the palette the section indices point into.
    record Reset(int dimension, int minY, int height, List<Block> palette) implements NativeBlockIdentifiers {
        public Reset {
            if (height < 0) {
                throw new IllegalArgumentException("Negative world height " + height);
            }
            palette = List.copyOf(palette);
        }
    }

    /// The layers of one section, each SECTION_VOLUME palette indices (-1: nothing in that layer).
    record Section(int dimension, int chunkX, int sectionY, int chunkZ, List<int[]> layers)
            implements NativeBlockIdentifiers {
        public Section {
            if (layers.size() > MAX_LAYERS) {
                throw new IllegalArgumentException("Too many block layers " + layers.size());
            }
            for (final int[] layer : layers) {
                if (layer.length != SECTION_VOLUME) {
                    throw new IllegalArgumentException("Invalid block layer size " + layer.length);
                }
            }
            layers = layers.stream().map(int[]::clone).toList();
        }
    }

    /// One block of one layer set to a palette index (-1: nothing).
    record Update(int dimension, BlockPosition position, int layer, int paletteIndex) implements NativeBlockIdentifiers {
        public Update {
            if (layer < 0 || layer >= MAX_LAYERS) {
                throw new IllegalArgumentException("Invalid block layer " + layer);
            }
        }
    }

    /// A chunk column the client no longer holds.
    record Forget(int dimension, int chunkX, int chunkZ) implements NativeBlockIdentifiers {
    }
}
