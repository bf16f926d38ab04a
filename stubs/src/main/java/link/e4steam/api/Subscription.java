package link.e4steam.api;

/** Stand-in for the e4steam API's event subscription; closing it ends it. */
public interface Subscription extends AutoCloseable {
    @Override
    void close();
}
