/*
 * Bridges one connected client to the delta stream. On a subscribe request it builds a snapshot
 * message from every event held by the shared crawler session and hands it to the client, and only
 * then subscribes itself to the publisher. Each later delta arrives in onNext, which sends it and
 * tears the connection down if the send fails or reports false. The stored Subscription is shared
 * by the subscribe, unsubscribe and disconnect paths, and it stays null until clientSubscribed has
 * run.
 */
package almerix.lib.recordfetcher.server;

import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.util.Collection;
import java.util.stream.Collectors;

import almerix.lib.datastructure.SoccerEvent;
import almerix.lib.recordfetcher.DeltaCrawlerSession;
import almerix.lib.recordfetcher.server.protocol.AllEventsMessage;
import almerix.lib.recordfetcher.server.protocol.Message;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Subscription;

/**
 * Sends a snapshot of all events to the client on subscription, then forwards every
 * published delta message to it.
 * 
 */
public class ClientSubscriberImpl implements ClientSubscriber {
    protected static Logger log = LoggerFactory.getLogger(ClientSubscriber.class);

    private Client client;

    private DeltaCrawlerSession crawlerSession;

    private DeltaEventPublisher multipleSubscriberDeltaEventHandler;

    /**
     * This stays null until sendSnapshot runs, which is why both unsubscribe paths check it first.
     */
    private Subscription subscription; 


    /**
     * ClientSubscriberFactory builds this: the client comes from the factory call, while the
     * session and publisher are injected instances shared by every subscriber.
     */
    @AssistedInject
    public ClientSubscriberImpl(DeltaCrawlerSession deltaCrawlerSession,
            DeltaEventPublisher multipleSubscriberDeltaEventHandler, @Assisted Client client) {
        this.client = client;
        this.crawlerSession = deltaCrawlerSession;
        this.multipleSubscriberDeltaEventHandler = multipleSubscriberDeltaEventHandler;
    }

    @Override
    public void clientSubscribed() {
        log.info("CLIENT SUBSCRIBED: {}", client.getId());

        // The session applies and publishes each delta holding its lock, so none falls between the snapshot
        // and the subscription to deltas in sendSnapshot.
        synchronized (crawlerSession) {
            Collection<SoccerEvent> soccerEvents = crawlerSession.getAllEvents();
            Collection<AllEventsMessage.EventItem> allEvents = soccerEvents
                    .stream()
                    .map(soccerEvent -> new AllEventsMessage.EventItem(soccerEvent)).collect(Collectors.toList());
            AllEventsMessage message = new AllEventsMessage(allEvents);

            sendSnapshot(message);
        }
    }

    @Override
    public void clientUnsubscribed(Throwable cause) {
        log.info("CLIENT UNSUBSCRIBED: {}", client.getId());
        if(subscription != null)
        {
            // An RxJava subscription ignores a repeated unsubscribe, so this is harmless after
            // disconnect has already unsubscribed.
            multipleSubscriberDeltaEventHandler.unsubscribe(subscription);
        }
        client = null;
    }

    @Override
    public Client getClient()
    {
        return client;
    }

    @Override
    public void onCompleted() {

    }

    @Override
    public void onError(Throwable e) {

    }

    @Override
    public void onNext(Message message) {
        // A false result and an exceptional completion are handled the same way: both log and call
        // disconnect, which stops deltas and closes the channel.
        this.client.send(message).thenAccept(sendResult -> {
            if (!sendResult) {
                log.info("Cannot send message {} to client. Closing connection now.", message);
                disconnect();
            }
        }).exceptionally(e -> {
            log.error("Cannot send message " + message + " to client. Closing connection now.", e);
            disconnect();
            return null;
        });
    }

    private void sendSnapshot(Message message) {
        client.send(message).thenAccept(sendResult -> {
            if(!sendResult) {
                log.info("Cannot send message {} to client. Closing connection now.", message);
                disconnect();
            }
        }).exceptionally(e -> {
            log.error("Cannot send message " + message + " to client. Closing connection now.", e);
            disconnect();
            return null;
        });
        // The snapshot goes to the channel before this subscriber can receive any delta, and it
        // happens inside the caller's lock on the session. PublishSubject replays nothing, so the
        // first delta seen is one published after the snapshot was read.
        subscription = multipleSubscriberDeltaEventHandler.subscribe(this);
    }

    /**
     * Closing the channel leads ClientHandler.channelInactive to call clientUnsubscribed, so
     * unsubscribe runs a second time there.
     */
    private void disconnect() {
        if(subscription != null)
        {
            multipleSubscriberDeltaEventHandler.unsubscribe(subscription);
        }
        client.disconnect();
    }

}
