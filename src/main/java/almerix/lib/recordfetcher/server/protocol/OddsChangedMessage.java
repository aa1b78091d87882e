/*
 * Has the same payload and OddsItem shape as OddsNewMessage, but is tagged ODDS_CHANGED through
 * the protected superclass constructor that takes a type string.
 */
package almerix.lib.recordfetcher.server.protocol;

import java.util.ArrayList;
import java.util.Collection;

public class OddsChangedMessage extends OddsNewMessage {
    private static final String MSG_TYPE = "ODDS_CHANGED";

    public OddsChangedMessage() {
        this(new ArrayList<>());
    }

    public OddsChangedMessage(Collection<OddsItem> odds) {
        super(MSG_TYPE, odds);
    }
}
