/*
 * Holds the score and minutes played that one source reports for a match. SoccerEvent keeps one as
 * its primary state and a collection for all sources, which an EVENTS_2ND_LS_CHANGED line replaces
 * as a whole.
 */
package almerix.lib.datastructure;

/**
 * One source's live state of a match.
 */
public class SoccerEventLiveState {
    private String source;
    private int hostPoint;
    private int guestPoint;
    /** Minutes played. */
    private int duration;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getHostPoint() {
        return hostPoint;
    }

    public void setHostPoint(int hostPoint) {
        this.hostPoint = hostPoint;
    }

    public int getGuestPoint() {
        return guestPoint;
    }

    public void setGuestPoint(int guestPoint) {
        this.guestPoint = guestPoint;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
