/*
 * Sends per-event collections of full Record objects under the type tag ODDS_NEW. A protected
 * constructor lets OddsChangedMessage reuse the same payload under its own tag.
 */
package almerix.lib.recordfetcher.server.protocol;

import java.util.ArrayList;
import java.util.Collection;

import almerix.lib.datastructure.Record;
import almerix.lib.datastructure.SoccerEvent;

public class OddsNewMessage extends Message {
    private static final String MSG_TYPE = "ODDS_NEW";

    private Collection<OddsItem> odds;

    public OddsNewMessage() {
        this(new ArrayList<>());
    }

    public OddsNewMessage(Collection<OddsItem> odds) {
        super(MSG_TYPE);
        this.odds = odds;
    }

    /**
     * Lets a subclass choose the type string.
     */
    protected OddsNewMessage(String msgType, Collection<OddsItem> odds) {
        super(msgType);
        this.odds = odds;
    }

    public Collection<OddsItem> getOdds() {
        return odds;
    }

    public void setOdds(Collection<OddsItem> odds) {
        this.odds = odds;
    }

    public static class OddsItem {
        public String eventId;
        public Collection<Record> records;

        public OddsItem() {
        }

        /**
         * Takes the event id and the record collection exactly as getRecords returns it, without
         * mapping the records.
         */
        public OddsItem(SoccerEvent soccerEvent) {
            eventId = soccerEvent.getEventId();
            records = soccerEvent.getRecords();
        }
    }
}
