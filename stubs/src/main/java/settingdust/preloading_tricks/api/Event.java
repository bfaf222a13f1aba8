/*
 * Stand-in for an event of Preloading Tricks' API, which no registry serves: it keeps its listeners, and the host
 * fires them.
 */
package settingdust.preloading_tricks.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();

    public void register(T listener) { this.listeners.add(listener); }

    public void fire(Consumer<T> call) { this.listeners.forEach(call); }
}
