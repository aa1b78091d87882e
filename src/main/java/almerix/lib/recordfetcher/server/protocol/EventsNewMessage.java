/*
 * Reuses AllEventsMessage's payload and EventItem shape unchanged, but tags the message EVENTS_NEW
 * through the protected superclass constructor.
 */
package almerix.lib.recordfetcher.server.protocol;

import java.util.ArrayList;
import java.util.Collection;

public class EventsNewMessage extends AllEventsMessage {
    private static final String MSG_TYPE = "EVENTS_NEW";

    public EventsNewMessage() {
        this(new ArrayList<>());
    }

    public EventsNewMessage(Collection<EventItem> events) {
        super(MSG_TYPE, events);
    }
}
