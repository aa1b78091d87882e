package almerix.lib.recordfetcher.server;

import java.util.concurrent.CompletableFuture;

import almerix.lib.recordfetcher.server.protocol.Message;

/**
 * A connected client that protocol messages are sent to.
 */
public abstract class Client {

    /**
     * Null until setId; Client itself never reads it.
     */
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Send a message to the client.
     * @param message the message to send.
     * @return completes with whether the message was sent.
     */
    public abstract CompletableFuture<Boolean> send(Message message);

    /**
     * Close the connection to the client.
     */
    public abstract void disconnect();
}
