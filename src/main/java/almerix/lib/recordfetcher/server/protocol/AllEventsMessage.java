/*
 * Carries a batch of event snapshots under the type tag ALL_EVENTS. Each item flattens one
 * SoccerEvent into its records, all live states, identity fields, current live state and creation
 * time. The protected constructor lets a subclass reuse this payload under its own tag, as
 * EventsNewMessage does.
 */
package almerix.lib.recordfetcher.server.protocol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import almerix.lib.datastructure.Record;
import almerix.lib.datastructure.SoccerEvent;
import almerix.lib.datastructure.SoccerEventLiveState;

public class AllEventsMessage extends Message {
    private static final String MSG_TYPE = "ALL_EVENTS";

    private Collection<EventItem> events;

    /**
     * Starts with an empty mutable ArrayList, so a new message can take items through getEvents
     * before any setEvents call.
     */
    public AllEventsMessage() {
        this(new ArrayList<>());
    }

    public AllEventsMessage(Collection<EventItem> events) {
        this(MSG_TYPE, events);
    }

    /**
     * Subclasses call this to pass a different type string while keeping the events field and
     * accessors.
     */
    protected AllEventsMessage(String msgType, Collection<EventItem> events) {
        super(msgType);
        this.events = events;
    }

    public Collection<EventItem> getEvents() {
        return events;
    }

    public void setEvents(Collection<EventItem> events) {
        this.events = events;
    }

    public static class EventItem {
        public Collection<Record> records;
        public Collection<SoccerEventLiveState> liveStates;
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
         * Fills every field from the event's getters and stores what they return directly. A null
         * soccerEvent throws NullPointerException on the first getter call.
         */
        public EventItem(SoccerEvent soccerEvent) {
            records = soccerEvent.getRecords();
            liveStates = soccerEvent.getAllLiveState();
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
