/*
 * Checks that a line the feed sends while the subscriber's snapshot is being taken still reaches
 * the client, after the snapshot message.
 */
package almerix.lib.recordfetcher.server;

import static org.junit.Assert.assertTrue;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import almerix.lib.datastructure.SoccerEvent;
import almerix.lib.recordfetcher.DeltaCrawlerSession;
import almerix.lib.recordfetcher.server.protocol.AllEventsMessage;
import almerix.lib.recordfetcher.server.protocol.EventsNewMessage;
import almerix.lib.recordfetcher.server.protocol.Message;

import org.junit.Test;

public class ClientSubscriberImplTest {

    @Test
    public void deltaFedWhileTheSnapshotIsTakenReachesTheClient() throws Exception {
        ServerSocket feedServer = new ServerSocket(0);
        // Set before the session below is built, since the session reads the port at that point.
        System.setProperty("deltaCrawlerSession.port", String.valueOf(feedServer.getLocalPort()));
        PrintWriter[] feed = new PrintWriter[1];
        DeltaCrawlerSession session = new DeltaCrawlerSession() {
            @Override
            public Collection<SoccerEvent> getAllEvents() {
                // The snapshot is taken under the session's lock, but this override is not
                // synchronized. The line written next is therefore read and applied during the
                // sleep, after the snapshot is taken but before it is returned.
                Collection<SoccerEvent> snapshot = super.getAllEvents();
                feed[0].println("{\"type\":\"EVENTS_NEW\",\"events\":[{\"eventId\":\"late\"}]}");
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return snapshot;
            }
        };
        DeltaEventPublisher publisher = new DeltaEventPublisherImpl(session);
        publisher.init();
        // Blocks until something connects to the feed port; the writer is kept in the array so the
        // override above can reach it.
        feed[0] = new PrintWriter(new OutputStreamWriter(feedServer.accept().getOutputStream(),
                StandardCharsets.UTF_8), true);
        BlockingQueue<Message> sent = new LinkedBlockingQueue<>();
        Client client = new Client() {
            @Override
            public CompletableFuture<Boolean> send(Message message) {
                sent.add(message);
                return CompletableFuture.completedFuture(true);
            }

            @Override
            public void disconnect() {
            }
        };

        new ClientSubscriberImpl(session, publisher, client).clientSubscribed();

        // The client must get the full snapshot first and then the late event as a delta, each
        // within five seconds.
        assertTrue(sent.poll(5, TimeUnit.SECONDS) instanceof AllEventsMessage);
        assertTrue(sent.poll(5, TimeUnit.SECONDS) instanceof EventsNewMessage);
    }
}
