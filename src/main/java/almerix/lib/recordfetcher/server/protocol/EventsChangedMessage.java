/*
 * Sends events under the type tag EVENTS_CHANGED as their descriptive fields plus the single
 * current live state. Items hold the same fields as AllEventsMessage.EventItem without its records
 * and liveStates collections.
 */
package almerix.lib.recordfetcher.server.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import almerix.lib.datastructure.SoccerEvent;
import almerix.lib.datastructure.SoccerEventLiveState;

public class EventsChangedMessage extends Message {
    private static final String MSG_TYPE = "EVENTS_CHANGED";

    private Collection<EventItem> events;

    /**
     * Begins with an empty ArrayList rather than null.
     */
    public EventsChangedMessage() {
        this(new ArrayList<>());
    }

    public EventsChangedMessage(Collection<EventItem> events) {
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
        public String league;
        public String host;
        public String guest;
        public SoccerEventLiveState liveState;
        public Map<String, String> allOriginalEventIds;
        public long createdTime;

        public EventItem() {
        }

        /**
         * Reads each field from the event's getters. createdTime is a primitive long, so an item
         * built with the no-arg constructor holds 0 there rather than null.
         */
        public EventItem(SoccerEvent soccerEvent) {
            eventId = soccerEvent.getEventId();
            league = soccerEvent.getLeague();
            host = soccerEvent.getHost();
            guest = soccerEvent.getGuest();
            liveState = soccerEvent.getLiveState();
            allOriginalEventIds = soccerEvent.getAllOriginalEventIds();
            createdTime = soccerEvent.getCreatedTime();
        }
    }
}
