// Stand-in for Fabric API's Event: working replacement holding the registered callbacks and an invoker that applies their rule.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private static final List<Event<?>> ALL = new CopyOnWriteArrayList<>();

    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** The invoker is built once over the live listener list, so it sees callbacks registered later. */
    public Event(Function<List<T>, T> invokerFactory) {
        this.invoker = invokerFactory.apply(listeners);
        ALL.add(this);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }

    /** The host drops every callback before it initializes the mods again (tests start several servers in one JVM). */
    public static void unregisterAll() {
        for (Event<?> event : ALL) event.listeners.clear();
    }
}
