/*
 * Sends a batch of events under the type tag EVENTS_2ND_LS_CHANGED. Each event is cut down to its
 * id and its full live-state collection, with none of the records or descriptive fields that
 * AllEventsMessage items carry.
 */
package almerix.lib.recordfetcher.server.protocol;

import java.util.ArrayList;
import java.util.Collection;

import almerix.lib.datastructure.SoccerEvent;
import almerix.lib.datastructure.SoccerEventLiveState;

public class Events2ndLiveStateChangedMessage extends Message {
    private static final String MSG_TYPE = "EVENTS_2ND_LS_CHANGED";

    private Collection<EventItem> events;

    /**
     * The default empty ArrayList keeps getEvents non-null for a newly built message.
     */
    public Events2ndLiveStateChangedMessage() {
        this(new ArrayList<>());
    }

    public Events2ndLiveStateChangedMessage(Collection<EventItem> events) {
        super(MSG_TYPE);
        this.events = events;
    }

    public Collection<EventItem> getEvents() {
        return events;
    }

    public void setEvents(Collection<EventItem> events) {
        this.events = events;
    }

    public static class EventItem {
        public String eventId;
        public Collection<SoccerEventLiveState> liveStates;

        public EventItem() {
        }

        /**
         * Copies only eventId and getAllLiveState. The single current liveState is not included in
         * this item.
         */
        public EventItem(SoccerEvent soccerEvent) {
            eventId = soccerEvent.getEventId();
            liveStates = soccerEvent.getAllLiveState();
        }
    }
}
