/*
 * Holds one price line of an event as plain fields that Jackson fills from feed lines.
 * DeltaCrawlerSession matches records on source, oddId and oddType together and never on a rate,
 * so a deletion line may carry only those three.
 */
package almerix.lib.datastructure;

/**
 * One bookmaker's price line for an event. Source, oddId and oddType identify it.
 */
public class Record {
    private String source;
    /**
     * Not unique alone: the session's tests keep two records with oddId 1 apart only by their
     * oddType.
     */
    private int oddId;
    private OddType oddType;
    private double rateOver;
    private double rateUnder;
    private double rateEqual;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public int getOddId() {
        return oddId;
    }

    public void setOddId(int oddId) {
        this.oddId = oddId;
    }

    public OddType getOddType() {
        return oddType;
    }

    public void setOddType(OddType oddType) {
        this.oddType = oddType;
    }

    public double getRateOver() {
        return rateOver;
    }

    public void setRateOver(double rateOver) {
        this.rateOver = rateOver;
    }

    public double getRateUnder() {
        return rateUnder;
    }

    public void setRateUnder(double rateUnder) {
        this.rateUnder = rateUnder;
    }

    public double getRateEqual() {
        return rateEqual;
    }

    public void setRateEqual(double rateEqual) {
        this.rateEqual = rateEqual;
    }
}
