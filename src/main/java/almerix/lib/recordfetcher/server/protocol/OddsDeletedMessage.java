/*
 * Lists odds per event under the type tag ODDS_DELETED. Each odd is identified only by its id,
 * type and source, with none of its record data. Unlike the other message classes here, it has no
 * no-arg constructor, so the odds collection must be passed in.
 */
package almerix.lib.recordfetcher.server.protocol;

import java.util.Collection;
import java.util.stream.Collectors;

import almerix.lib.datastructure.OddType;
import almerix.lib.datastructure.SoccerEvent;

public class OddsDeletedMessage extends Message {
    private static final String MSG_TYPE = "ODDS_DELETED";

    private Collection<OddsItem> odds;

    public OddsDeletedMessage(Collection<OddsItem> odds) {
        super(MSG_TYPE);
        this.odds = odds;
    }

    public Collection<OddsItem> getOdds() {
        return odds;
    }

    public void setOdds(Collection<OddsItem> odds) {
        this.odds = odds;
    }

    /**
     * Names one odd without its values: its id, its type and the source it came from.
     */
    public static class OddInfo {
        public int oddId;
        public OddType oddType;
        public String source;

        public OddInfo() {
        }

        public OddInfo(int oddId, OddType oddType, String source) {
            this.oddId = oddId;
            this.oddType = oddType;
            this.source = source;
        }
    }

    public static class OddsItem {
        public String eventId;
        public Collection<OddInfo> odds;

        public OddsItem() {
        }

        /**
         * Builds a new list with one OddInfo per record of the event, keeping only oddId, oddType
         * and source. An event with no records yields an empty list.
         */
        public OddsItem(SoccerEvent soccerEvent) {
            eventId = soccerEvent.getEventId();
            odds = soccerEvent.getRecords().stream()
                    .map((record) -> new OddInfo(record.getOddId(), record.getOddType(), record.getSource()))
                    .collect(Collectors.toList());
        }
    }
}
