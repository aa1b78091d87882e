package almerix.lib.recordfetcher;

import java.util.List;

import almerix.lib.datastructure.SoccerEvent;

/**
 * Receives the changes that a {@link DeltaCrawlerSession} applies from the crawler's feed.
 */
public interface DeltaEventHandler {

    /**
     * Events that were added, with their records.
     */
    void onNewEvents(List<SoccerEvent> newEvents);

    /**
     * Events whose details changed, as the session now holds them.
     */
    void onChangedEvents(List<SoccerEvent> changedEvents);

    /**
     * Events whose live states of all sources were replaced.
     */
    void onSecondaryLiveStateChange(List<SoccerEvent> liveStateChangedEvents);

    /**
     * Events that were removed.
     */
    void onDeletedEvents(List<SoccerEvent> deletedEvents);

    /**
     * Events carrying just the records that were added to them.
     */
    void onNewOdds(List<SoccerEvent> newOdds);

    /**
     * Events carrying just the records that replaced the held ones.
     */
    void onChangedOdds(List<SoccerEvent> changedOdds);

    /**
     * The sources whose odds were refreshed.
     */
    void onRefreshedOdds(List<String> refreshedSources);

    /**
     * Events carrying just the records that were removed from them.
     */
    void onDeletedOdds(List<SoccerEvent> deletedOdds);
}
