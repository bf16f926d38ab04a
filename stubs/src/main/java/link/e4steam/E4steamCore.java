/*
 * Loads each addon found by ServiceLoader whose API range holds 1.4.0 and hands it this one shared
 * instance. post relays an event to every subscriber whose type is equal, and stop closes the
 * owned resources in the order they were added.
 */
package link.e4steam;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import link.e4steam.api.*;
import link.e4steam.api.addon.*;
import link.e4steam.api.event.EventType;
import link.e4steam.api.runtime.RuntimeSnapshot;
import link.e4steam.steam.SteamRuntime;

/** Stand-in for the e4steam core: loads addons in its API range through ServiceLoader, carries events, owns resources. */
public final class E4steamCore implements AddonContext, AddonContext.Resources, E4steamApi, E4steamApi.Runtime,
        E4steamApi.Events {
    private static final E4steamCore CORE = new E4steamCore();
    private final List<Map.Entry<EventType<?>, Consumer<Object>>> listeners = new CopyOnWriteArrayList<>();
    private final List<AutoCloseable> owned = new CopyOnWriteArrayList<>();

    public static void start() {
        for (E4steamAddonEntrypoint addon : ServiceLoader.load(E4steamAddonEntrypoint.class, E4steamCore.class.getClassLoader())) {
            AddonDescriptor descriptor = addon.descriptor();
            boolean accepted = descriptor.apiRange().contains(new ApiVersion(1, 4, 0));
            System.out.println("[e4steam] addon " + descriptor.id().value() + (accepted ? " loaded" : " refused"));
            if (accepted) {
                addon.initialize(CORE);
            }
        }
    }

    public static void stop() throws Exception {
        for (AutoCloseable resource : CORE.owned) {
            resource.close();
        }
        CORE.owned.clear();
    }

    public static <E> void post(EventType<E> type, E event) {
        CORE.listeners.stream().filter(entry -> entry.getKey().equals(type)).forEach(entry -> entry.getValue().accept(event));
    }

    public E4steamApi api() { return this; }
    public Resources resources() { return this; }
    public void own(AutoCloseable resource) { owned.add(resource); }
    public Runtime runtime() { return this; }
    public Events events() { return this; }
    public RuntimeSnapshot snapshot() { return SteamRuntime.get().snapshot(); }

    @SuppressWarnings("unchecked")
    public <E> ApiResult<Subscription> subscribe(EventType<E> type, Consumer<? super E> listener) {
        Map.Entry<EventType<?>, Consumer<Object>> entry = Map.entry(type, event -> listener.accept((E) event));
        listeners.add(entry);
        return new ApiResult<>(Optional.of(() -> listeners.remove(entry)));
    }
}
