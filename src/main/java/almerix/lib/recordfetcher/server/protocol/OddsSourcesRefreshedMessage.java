/*
 * Announces a list of source names under the type tag ODDS_SRC_REFRESHED and carries nothing else.
 * The no-arg constructor starts with an empty ArrayList, and setRefreshedSources replaces that
 * list reference.
 */
package almerix.lib.recordfetcher.server.protocol;

import java.util.ArrayList;
import java.util.List;

public class OddsSourcesRefreshedMessage extends Message {
    private static final String MSG_TYPE = "ODDS_SRC_REFRESHED";

    private List<String> refreshedSources;

    public OddsSourcesRefreshedMessage() {
        this(new ArrayList<>());
    }

    public OddsSourcesRefreshedMessage(List<String> refreshedSources) {
        super(MSG_TYPE);
        this.refreshedSources = refreshedSources;
    }

    public List<String> getRefreshedSources() {
        return refreshedSources;
    }

    public void setRefreshedSources(List<String> refreshedSources) {
        this.refreshedSources = refreshedSources;
    }
}
