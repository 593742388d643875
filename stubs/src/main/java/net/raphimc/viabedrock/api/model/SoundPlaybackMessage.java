/*
 * Replacement of extended ViaBedrock's SoundPlaybackMessage, written from the mod's calls: what a Bedrock server asks
 * of its sounds: play one (its sound, the Java sound category ordinal, and the Java sound id to fall back on, empty:
 * none), update one it handed a handle (a SoundUpdate event), or stop sounds (by name, all, or the music), with the
 * codec.
 */
package net.raphimc.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import net.raphimc.viabedrock.protocol.model.Position3f;
import net.raphimc.viabedrock.protocol.model.SoundUpdate;

public sealed interface SoundPlaybackMessage permits SoundPlaybackMessage.Play, SoundPlaybackMessage.Update,
        SoundPlaybackMessage.Stop {
    Type<SoundPlaybackMessage> TYPE = new Type<>(SoundPlaybackMessage.class) {
        @Override
        public SoundPlaybackMessage read(final ByteBuf buffer) {
            final byte kind = buffer.readByte();
            return switch (kind) {
                case 0 -> {
                    final Sound sound = new Sound(
                            ModelSupport.readString(buffer),
                            new BlockPosition(buffer.readInt(), buffer.readInt(), buffer.readInt()),
                            buffer.readFloat(),
                            buffer.readFloat(),
                            ModelSupport.readNullable(buffer, ByteBuf::readLong),
                            buffer.readInt(),
                            ModelSupport.readNullable(buffer, ByteBuf::readFloat)
                    );
                    yield new Play(sound, buffer.readInt(), ModelSupport.readString(buffer));
                }
                case 1 -> new Update(buffer.readLong(), readEvent(buffer));
                case 2 -> new Stop(ModelSupport.readString(buffer), buffer.readBoolean(), buffer.readBoolean());
                default -> throw new IllegalArgumentException("Unknown sound playback message " + kind);
            };
        }

        @Override
        public void write(final ByteBuf buffer, final SoundPlaybackMessage value) {
            switch (value) {
                case Play play -> {
                    buffer.writeByte(0);
                    final Sound sound = play.sound();
                    ModelSupport.writeString(buffer, sound.name());
                    buffer.writeInt(sound.positionEighths().x());
                    buffer.writeInt(sound.positionEighths().y());
                    buffer.writeInt(sound.positionEighths().z());
                    buffer.writeFloat(sound.volume());
                    buffer.writeFloat(sound.pitch());
                    ModelSupport.writeNullable(buffer, sound.serverHandle(), ByteBuf::writeLong);
                    buffer.writeInt(sound.loopCount());
                    ModelSupport.writeNullable(buffer, sound.playbackPosition(), ByteBuf::writeFloat);
                    buffer.writeInt(play.category());
                    ModelSupport.writeString(buffer, play.fallback());
                }
                case Update update -> {
                    buffer.writeByte(1);
                    buffer.writeLong(update.handle());
                    writeEvent(buffer, update.event());
                }
                case Stop stop -> {
                    buffer.writeByte(2);
                    ModelSupport.writeString(buffer, stop.name());
                    buffer.writeBoolean(stop.all());
                    buffer.writeBoolean(stop.music());
                }
            }
        }

        private static SoundUpdate.Event readEvent(final ByteBuf buffer) {
            final byte kind = buffer.readByte();
            return switch (kind) {
                case 0 -> new SoundUpdate.Volume(buffer.readFloat());
                case 1 -> new SoundUpdate.Fade(buffer.readFloat(), buffer.readFloat());
                case 2 -> new SoundUpdate.Pitch(buffer.readFloat());
                case 3 -> new SoundUpdate.Pause();
                case 4 -> new SoundUpdate.Resume();
                case 5 -> new SoundUpdate.Seek(buffer.readFloat());
                case 6 -> new SoundUpdate.Stop();
                default -> throw new IllegalArgumentException("Unknown sound update " + kind);
            };
        }

        private static void writeEvent(final ByteBuf buffer, final SoundUpdate.Event event) {
            switch (event) {
                case SoundUpdate.Volume volume -> {
                    buffer.writeByte(0);
                    buffer.writeFloat(volume.volume());
                }
                case SoundUpdate.Fade fade -> {
                    buffer.writeByte(1);
                    buffer.writeFloat(fade.duration());
                    buffer.writeFloat(fade.targetVolume());
                }
                case SoundUpdate.Pitch pitch -> {
                    buffer.writeByte(2);
                    buffer.writeFloat(pitch.pitch());
                }
                case SoundUpdate.Pause ignored -> buffer.writeByte(3);
                case SoundUpdate.Resume ignored -> buffer.writeByte(4);
                case SoundUpdate.Seek seek -> {
                    buffer.writeByte(5);
                    buffer.writeFloat(seek.seconds());
                }
                case SoundUpdate.Stop ignored -> buffer.writeByte(6);
            }
        }
    };

    /// A Bedrock sound event at a position in eighths of a block, its volume and pitch, the server's handle for later
    /// updates (null: none), the times it repeats after the first play, and the second it starts at (null: 0).
    record Sound(
            String name,
            BlockPosition positionEighths,
            float volume,
            float pitch,
            Long serverHandle,
            int loopCount,
            Float playbackPosition
    ) {
        /// The sound's position in blocks.
        public Position3f position() {
            return new Position3f(positionEighths.x() / 8.0F, positionEighths.y() / 8.0F, positionEighths.z() / 8.0F);
        }

        /// Whether a listener at the position hears the sound (see SoundListenerRange).
        public boolean passesListenerRange(final float x, final float y, final float z) {
            return SoundListenerRange.passes(position(), new Position3f(x, y, z), volume);
        }
    }

    record Play(Sound sound, int category, String fallback) implements SoundPlaybackMessage {
        public Play {
            fallback = fallback == null ? "" : fallback;
        }
    }

    record Update(long handle, SoundUpdate.Event event) implements SoundPlaybackMessage {
    }

    /// Stops the sounds named name, every sound when all is set, and the music when music is set.
    record Stop(String name, boolean all, boolean music) implements SoundPlaybackMessage {
        public Stop {
            name = name == null ? "" : name;
        }
    }
}
