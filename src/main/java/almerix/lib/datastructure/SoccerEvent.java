/*
 * Holds one match, which DeltaCrawlerSession keys by eventId, with its teams, league, live states
 * and price records. Jackson fills it from each feed line. The session then copies chosen fields
 * from that feed event onto the event it holds, so which fields a line touches depends on the
 * line's type. Fields the line leaves out keep their defaults here.
 */
package almerix.lib.datastructure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

/**
 * A soccer match as the crawler follows it, with the records of its odds.
 */
public class SoccerEvent {
    /**
     * Key of the session's map; an EVENTS_NEW line with an id already held replaces that event
     * whole.
     */
    private String eventId;
    private String league;
    private String host;
    private String guest;
    /** The primary live state. */
    private SoccerEventLiveState liveState;
    /** Every source's live state. */
    private Collection<SoccerEventLiveState> allLiveState;
    /** Source to that source's own event id. */
    private Map<String, String> allOriginalEventIds;
    /** Milliseconds since the epoch. */
    private long createdTime;
    /**
     * Starts empty rather than null, so a feed event sent without records still gives the session
     * an empty collection to copy or stream over.
     */
    private Collection<Record> records = new ArrayList<>();

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getLeague() {
        return league;
    }

    public void setLeague(String league) {
        this.league = league;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getGuest() {
        return guest;
    }

    public void setGuest(String guest) {
        this.guest = guest;
    }

    public SoccerEventLiveState getLiveState() {
        return liveState;
    }

    public void setLiveState(SoccerEventLiveState liveState) {
        this.liveState = liveState;
    }

    public Collection<SoccerEventLiveState> getAllLiveState() {
        return allLiveState;
    }

    public void setAllLiveState(Collection<SoccerEventLiveState> allLiveState) {
        this.allLiveState = allLiveState;
    }

    public Map<String, String> getAllOriginalEventIds() {
        return allOriginalEventIds;
    }

    public void setAllOriginalEventIds(Map<String, String> allOriginalEventIds) {
        this.allOriginalEventIds = allOriginalEventIds;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    public Collection<Record> getRecords() {
        return records;
    }

    public void setRecords(Collection<Record> records) {
        this.records = records;
    }
}
