package almerix.lib.recordfetcher.server;

import almerix.lib.recordfetcher.server.protocol.Message;

import rx.Observer;

/**
 * This class encapsulates the logic to subscribe to DeltaCrawlerSession events for each client.
 */
public interface ClientSubscriber extends Observer<Message>{

    /**
     * Invoke when client subscribed event is received. User will usually subscribe to delta crawler sessions
     */
    void clientSubscribed();

    /**
     * Invoke when client unsubscribe event is received. User will usually unsubscribe from delta crawler sessions
     */
    void clientUnsubscribed(Throwable cause);

    /**
     * Return the client to which this object is subscribed to
     */
    Client  getClient();
}
