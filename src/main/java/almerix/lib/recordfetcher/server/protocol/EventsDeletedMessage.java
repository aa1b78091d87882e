/*
 * Carries the ids of events removed from the held set, under the message type EVENTS_DELETED.
 */
package almerix.lib.recordfetcher.server.protocol;

import java.util.ArrayList;
import java.util.List;

public class EventsDeletedMessage extends Message {
    private static final String MSG_TYPE = "EVENTS_DELETED";

    private List<String> eventIds;

    /**
     * Starts with an empty list, so getEventIds is not null.
     */
    public EventsDeletedMessage() {
        this(new ArrayList<>());
    }

    public EventsDeletedMessage(List<String> eventIds) {
        super(MSG_TYPE);
        this.eventIds = eventIds;
    }

    public List<String> getEventIds() {
        return eventIds;
    }

    public void setEventIds(List<String> eventIds) {
        this.eventIds = eventIds;
    }
}
