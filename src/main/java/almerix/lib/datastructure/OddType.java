package almerix.lib.datastructure;

/**
 * The time band of a market.
 */
public enum OddType {
    /**
     * Compared by identity in sameOdd, together with a record's source and oddId.
     */
    LIVE, TODAY, EARLY
}
