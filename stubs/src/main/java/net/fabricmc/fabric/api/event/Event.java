/*
 * Stand-in for Fabric API's Event (plain stand-in of the mod loader's API, see README): handlers in registration
 * order, called through one invoker.
 */
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> handlers = new CopyOnWriteArrayList<>();
    private final Function<List<T>, T> invokerFactory;

    public Event(final Function<List<T>, T> invokerFactory) {
        this.invokerFactory = invokerFactory;
    }

    public void register(final T handler) {
        handlers.add(handler);
    }

    public T invoker() {
        return invokerFactory.apply(List.copyOf(handlers));
    }
}
