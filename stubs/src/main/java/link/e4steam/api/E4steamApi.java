package link.e4steam.api;

import java.util.function.Consumer;

import link.e4steam.api.event.EventType;
import link.e4steam.api.runtime.RuntimeSnapshot;

/** Stand-in for the e4steam API that an addon is handed: the runtime and its events. */
public interface E4steamApi {
    Runtime runtime();

    Events events();

    interface Runtime {
        RuntimeSnapshot snapshot();
    }

    interface Events {
        <E> ApiResult<Subscription> subscribe(EventType<E> type, Consumer<? super E> listener);
    }
}
