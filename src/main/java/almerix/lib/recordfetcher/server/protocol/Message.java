/*
 * Holds the final type tag that each subclass passes to its constructor.
 */
package almerix.lib.recordfetcher.server.protocol;

public abstract class Message {
    protected final String type;

    public Message(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
