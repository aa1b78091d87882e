/*
 * Turns each delta callback from the crawler session into one protocol message and broadcasts it
 * to every subscribed client. Each on* method maps its list of SoccerEvent objects to the matching
 * message item type and pushes the message through one shared subject. Subscribers receive it on
 * an io() scheduler thread rather than on the calling thread. init has to run before any deltas
 * flow, because it connects the session and registers this object as its handler. The subject is
 * hot, so a client only sees messages pushed after it subscribes.
 */
package almerix.lib.recordfetcher.server;

import com.google.inject.Inject;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import almerix.lib.datastructure.SoccerEvent;
import almerix.lib.recordfetcher.DeltaCrawlerSession;
import almerix.lib.recordfetcher.server.protocol.AllEventsMessage;
import almerix.lib.recordfetcher.server.protocol.Events2ndLiveStateChangedMessage;
import almerix.lib.recordfetcher.server.protocol.EventsChangedMessage;
import almerix.lib.recordfetcher.server.protocol.EventsDeletedMessage;
import almerix.lib.recordfetcher.server.protocol.EventsNewMessage;
import almerix.lib.recordfetcher.server.protocol.Message;
import almerix.lib.recordfetcher.server.protocol.OddsChangedMessage;
import almerix.lib.recordfetcher.server.protocol.OddsDeletedMessage;
import almerix.lib.recordfetcher.server.protocol.OddsNewMessage;
import almerix.lib.recordfetcher.server.protocol.OddsSourcesRefreshedMessage;

import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;

public class DeltaEventPublisherImpl implements DeltaEventPublisher {

    private DeltaCrawlerSession crawlerSession;
    /**
     * The serialized wrapper lets onNext be called from more than one thread without overlapping
     * emissions, and PublishSubject keeps no history.
     */
    private SerializedSubject<Message, Message> messageSubject;

    @Inject
    public DeltaEventPublisherImpl(DeltaCrawlerSession deltaCrawlerSession) {
        this.crawlerSession = deltaCrawlerSession;
        this.messageSubject = new SerializedSubject<Message, Message>(PublishSubject.create());

    }

    @Override
    public void init() {
        // The session is connected and waitConnection returns before this object is added as a
        // delta handler.
        crawlerSession.setSubscriberRestartInterval(0);
        crawlerSession.connect();
        crawlerSession.waitConnection();
        crawlerSession.addDeltaEventHandler(this);
    }

    @Override
    public void onNewEvents(List<SoccerEvent> newEvents) {
        // New events reuse the snapshot item type, so a client decodes new events and the initial
        // snapshot the same way. An empty list still builds and sends a message with no items.
        Collection<AllEventsMessage.EventItem> events = newEvents.stream().map(soccerEvent -> new AllEventsMessage.EventItem(soccerEvent)).collect(
                Collectors.toList());
        EventsNewMessage message = new EventsNewMessage(events);
        send(message);
    }


    @Override
    public void onChangedEvents(List<SoccerEvent> changedEvents) {
        Collection<EventsChangedMessage.EventItem> events =
                changedEvents.stream().map(soccerEvent -> new EventsChangedMessage.EventItem(soccerEvent)).collect(
                        Collectors.toList());
        EventsChangedMessage message = new EventsChangedMessage(events);
        send(message);
    }

    @Override
    public void onSecondaryLiveStateChange(List<SoccerEvent> liveStateChangedEvents) {
        Collection<Events2ndLiveStateChangedMessage.EventItem> events = liveStateChangedEvents.stream()
                .map(soccerEvent -> new Events2ndLiveStateChangedMessage.EventItem(soccerEvent)).collect(Collectors.toList());
        Events2ndLiveStateChangedMessage message = new Events2ndLiveStateChangedMessage(events);
        send(message);
    }

    @Override
    public void onDeletedEvents(List<SoccerEvent> deletedEvents) {
        // Deleted events are sent as bare event IDs rather than full items.
        List<String> events = deletedEvents.stream().map(soccerEvent -> soccerEvent.getEventId()).collect(
                Collectors.toList());
        EventsDeletedMessage message = new EventsDeletedMessage(events);
        send(message);
    }


    @Override
    public void onNewOdds(List<SoccerEvent> newOdds) {
        Collection<OddsNewMessage.OddsItem> odds = newOdds.stream().map(soccerEvent -> new OddsNewMessage.OddsItem(
                soccerEvent)).collect(Collectors.toList());
        OddsNewMessage message = new OddsNewMessage(odds);
        send(message);
    }

    @Override
    public void onChangedOdds(List<SoccerEvent> changedOdds) {
        // Changed odds are built from OddsNewMessage.OddsItem and wrapped in OddsChangedMessage,
        // so new and changed odds share one item shape.
        Collection<OddsNewMessage.OddsItem> odds = changedOdds.stream().map(soccerEvent -> new OddsNewMessage.OddsItem(
                soccerEvent)).collect(Collectors.toList());
        OddsChangedMessage message = new OddsChangedMessage(odds);
        send(message);

    }

    @Override
    public void onRefreshedOdds(List<String> refreshedSources) {
        // Refreshed odds carry only the source strings, passed through without mapping.
        OddsSourcesRefreshedMessage message = new OddsSourcesRefreshedMessage(refreshedSources);
        send(message);
    }

    @Override
    public void onDeletedOdds(List<SoccerEvent> deletedOdds) {
        Collection<OddsDeletedMessage.OddsItem> odds = deletedOdds.stream().map(soccerEvent -> new OddsDeletedMessage
                .OddsItem(soccerEvent)).collect(Collectors.toList());
        OddsDeletedMessage message = new OddsDeletedMessage(odds);
        send(message);

    }

    @Override
    public Subscription subscribe(ClientSubscriber handler) {
        // observeOn gives each subscriber its own queue, drained on an io() thread. A slow client
        // send therefore does not block the crawler callback, and each client still sees messages
        // in publish order.
        return messageSubject.observeOn(Schedulers.io()).subscribe(handler);
    }

    @Override
    public void unsubscribe(Subscription subscription) {
        subscription.unsubscribe();
    }

    private void send(Message message) {
        messageSubject.onNext(message);
    }
}
