/*
 * Replacement of extended ViaBedrock's MolangVariables, written from the mod's calls: the Molang variables a server
 * hands to an effect (named numbers and named groups of members, e.g. variable.direction.x), the FNV-1 hash under
 * which a variable name is stored, and the codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import net.raphimc.viabedrock.api.util.Fnv1;

public record MolangVariables(List<Member> entries) {
    static final MolangVariables EMPTY = new MolangVariables(List.of());
    /// Deepest nesting of member groups a codec accepts.
    private static final int MAX_DEPTH = 16;
    private static final byte SCALAR = 0;
    private static final byte MEMBERS = 1;

    public static final Type<MolangVariables> TYPE = new Type<>(MolangVariables.class) {
        @Override
        public MolangVariables read(final ByteBuf buffer) {
            return new MolangVariables(readMembers(buffer, 0));
        }

        @Override
        public void write(final ByteBuf buffer, final MolangVariables value) {
            writeMembers(buffer, value.entries());
        }
    };

    public MolangVariables {
        entries = List.copyOf(entries);
    }

    /// The 64-bit FNV-1 hash of the lower-cased name; names differing only in case share a hash.
    public static long hash(final String name) {
        return Fnv1.fnv1_64(name.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
    }

    /// A variable's value: a number or a group of named members.
    public sealed interface Value permits Scalar, Members {
    }

    public record Scalar(float value) implements Value {
    }

    public record Members(List<Member> entries) implements Value {
        public Members {
            entries = List.copyOf(entries);
        }
    }

    /// A named value; top-level names carry their prefix ("variable.direction").
    public record Member(String name, Value value) {
    }

    private static void writeMembers(final ByteBuf buffer, final List<Member> members) {
        ModelSupport.writeList(buffer, members, (b, member) -> {
            ModelSupport.writeString(b, member.name());
            switch (member.value()) {
                case Scalar scalar -> {
                    b.writeByte(SCALAR);
                    b.writeFloat(scalar.value());
                }
                case Members group -> {
                    b.writeByte(MEMBERS);
                    writeMembers(b, group.entries());
                }
            }
        });
    }

    private static List<Member> readMembers(final ByteBuf buffer, final int depth) {
        if (depth > MAX_DEPTH) {
            throw new IllegalArgumentException("Molang variables nested too deeply");
        }
        return ModelSupport.readList(buffer, b -> {
            final String name = ModelSupport.readString(b);
            final byte kind = b.readByte();
            final Value value = switch (kind) {
                case SCALAR -> new Scalar(b.readFloat());
                case MEMBERS -> new Members(readMembers(b, depth + 1));
                default -> throw new IllegalArgumentException("Unknown Molang variable kind " + kind);
            };
            return new Member(name, value);
        });
    }
}
