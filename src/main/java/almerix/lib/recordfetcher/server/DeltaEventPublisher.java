package almerix.lib.recordfetcher.server;

import almerix.lib.recordfetcher.DeltaEventHandler;

import rx.Subscription;

/**
 * A delta event handler that does not directly send the event to the client. It will publish it
 * using Subscribers.
 * <p>
 * Subscribers are notified on a separate scheduler, so network sends do not run on the
 * crawling thread.
 */

public interface DeltaEventPublisher extends DeltaEventHandler{

    /**
     * Initialize the back end DeltaCrawlerSession
     */
    void init();

    /**
     * Add new subscriber to the observer
     * @param handler to subscribe
     * @return a new handler that will be sent any messages to be processed.
     */
    Subscription subscribe(ClientSubscriber handler);

    /**
     * Unsubscribe a handler in a client
     * @param subscription of the handler to be unsubscribed
     */
    void unsubscribe(Subscription subscription);
}
