/*
 * Stand-in for Minecraft's SoundSource (plain stand-in of the host, see README): the sound categories, in the order of
 * their numbers on the Java protocol.
 */
package net.minecraft.sounds;

public enum SoundSource {
    MASTER("master"),
    MUSIC("music"),
    RECORDS("record"),
    WEATHER("weather"),
    BLOCKS("block"),
    HOSTILE("hostile"),
    NEUTRAL("neutral"),
    PLAYERS("player"),
    AMBIENT("ambient"),
    VOICE("voice"),
    UI("ui");

    private final String name;

    SoundSource(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
