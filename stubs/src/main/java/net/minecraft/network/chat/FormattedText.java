/*
 * Stand-in for Minecraft's FormattedText (plain stand-in of the host, see README): text in styled runs that a consumer
 * can visit in order, each run with its style; visiting stops at the first run the consumer answers for.
 */
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {

    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
