/*
 * Runs NettyServer.main on a daemon thread, with a feed socket that the test owns, and then drives
 * the server like a client. Each step writes one JSON line, reads reply lines, and checks their
 * type field and the values at JSON pointers. All tests share the server and its held events, so
 * each test uses its own event ids or searches the snapshot by id.
 */
package almerix.lib.recordfetcher.server.netty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs of the server as started by {@link NettyServer#main}, with a feed served by the test. They share one
 * server, since {@link ClientHandler} makes its attribute key once a JVM.
 */
public class NettyServerTest {
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final String RECORD = "{'source':'sbo','oddId':1,'oddType':'LIVE','rateOver':0.95}";
    private static PrintWriter feed;
    private static int port;

    @BeforeClass
    public static void startServer() throws IOException {
        ServerSocket feedServer = new ServerSocket(0);
        // Must be set before main runs, as the session reads the port when it is built.
        System.setProperty("deltaCrawlerSession.port", String.valueOf(feedServer.getLocalPort()));
        // Opens and closes a socket on port 0 only to learn a free port number for the server to
        // bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Thread server = new Thread(() -> {
            try {
                NettyServer.main(new String[] {String.valueOf(port)});
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        // A daemon thread, since main blocks until the server closes and nothing here closes it.
        server.setDaemon(true);
        server.start();
        // accept blocks until a connection to the feed port arrives, so setup ends with the feed
        // ready to write.
        feed = new PrintWriter(new OutputStreamWriter(feedServer.accept().getOutputStream(), StandardCharsets.UTF_8),
                true);
    }

    private static void feed(String line) {
        feed.println(line.replace('\'', '"'));
    }

    private static class LineClient implements AutoCloseable {
        private final Socket socket;
        private final BufferedReader in;

        LineClient() throws Exception {
            Socket connected = null;
            // main binds on its own thread, so connecting is retried every 100 ms; the 101st
            // failed attempt rethrows, after about ten seconds of waiting.
            for (int tries = 0; connected == null; tries++) {
                try {
                    connected = new Socket("localhost", port);
                } catch (ConnectException e) {
                    if (tries == 100) {
                        throw e;
                    }
                    Thread.sleep(100);
                }
            }
            socket = connected;
            // Reads time out after five seconds, so a missing reply fails the test instead of
            // hanging it.
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        }

        void send(String line) throws IOException {
            socket.getOutputStream().write((line.replace('\'', '"') + "\n").getBytes(StandardCharsets.UTF_8));
        }

        JsonNode next(String type) throws IOException {
            String line = in.readLine();
            assertNotNull("connection closed while waiting for " + type, line);
            JsonNode message = mapper.readTree(line);
            // Each call reads exactly one line, so replies must arrive in the order the test
            // expects.
            assertEquals(type, message.get("type").asText());
            return message;
        }

        JsonNode subscribe(String type) throws Exception {
            send("{'type':'" + type + "'}");
            // The tests expect a subscribe line, in either spelling they use, to be answered first
            // with ALL_EVENTS.
            return next("ALL_EVENTS");
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    @Test
    public void subscribeSendsEveryEventTheFeedSent() throws Exception {
        try (LineClient watcher = new LineClient(); LineClient client = new LineClient()) {
            // The watcher, subscribed first, is used to wait until the server has applied the
            // EVENTS_NEW line, so the second client's snapshot must already include s1.
            watcher.subscribe("subscribe");
            feed("{'type':'EVENTS_NEW','events':[{'eventId':'s1','records':[" + RECORD + "],"
                    + "'allLiveState':[{'source':'sbo','hostPoint':1,'guestPoint':0,'duration':35}]}]}");
            watcher.next("EVENTS_NEW");

            JsonNode event = null;
            // The snapshot also holds events from other tests, so the loop keeps the last event
            // with id s1.
            for (JsonNode held : client.subscribe("SUBSCRIBE").get("events")) {
                event = "s1".equals(held.get("eventId").asText()) ? held : event;
            }
            assertNotNull(event);
            assertEquals(0.95, event.at("/records/0/rateOver").asDouble(), 0);
            // The feed's allLiveState arrives under liveStates in the client's message.
            assertEquals(35, event.at("/liveStates/0/duration").asInt());
        }
    }

    @Test
    public void eventDeltasReachTheSubscriber() throws Exception {
        try (LineClient client = new LineClient()) {
            client.subscribe("subscribe");
            feed("{'type':'EVENTS_NEW','events':[{'eventId':'e1','league':'Serie A'}]}");
            assertEquals("Serie A", client.next("EVENTS_NEW").at("/events/0/league").asText());
            feed("{'type':'EVENTS_CHANGED','events':[{'eventId':'e1','league':'Serie B'}]}");
            assertEquals("Serie B", client.next("EVENTS_CHANGED").at("/events/0/league").asText());
            feed("{'type':'EVENTS_2ND_LS_CHANGED','events':[{'eventId':'e1','allLiveState':[{'duration':80}]}]}");
            assertEquals(80, client.next("EVENTS_2ND_LS_CHANGED").at("/events/0/liveStates/0/duration").asInt());
            feed("{'type':'EVENTS_DELETED','events':[{'eventId':'e1'}]}");
            // A deletion reaches the client as ids only.
            assertEquals("e1", client.next("EVENTS_DELETED").at("/eventIds/0").asText());
        }
    }

    @Test
    public void oddsDeltasReachTheSubscriber() throws Exception {
        try (LineClient client = new LineClient()) {
            client.subscribe("subscribe");
            feed("{'type':'EVENTS_NEW','events':[{'eventId':'o1'}]}");
            client.next("EVENTS_NEW");
            feed("{'type':'ODDS_NEW','events':[{'eventId':'o1','records':[" + RECORD + "]}]}");
            assertEquals(0.95, client.next("ODDS_NEW").at("/odds/0/records/0/rateOver").asDouble(), 0);
            feed("{'type':'ODDS_CHANGED','events':[{'eventId':'o1','records':[" + RECORD.replace("0.95", "0.8") + "]}]}");
            assertEquals(0.8, client.next("ODDS_CHANGED").at("/odds/0/records/0/rateOver").asDouble(), 0);
            feed("{'type':'ODDS_DELETED','events':[{'eventId':'o1','records':[" + RECORD + "]}]}");
            // The deleted-odds message nests the records under odds, not under records as the
            // other two odds messages do.
            assertEquals("LIVE", client.next("ODDS_DELETED").at("/odds/0/odds/0/oddType").asText());
            feed("{'type':'ODDS_SRC_REFRESHED','sources':['sbo']}");
            assertEquals("sbo", client.next("ODDS_SRC_REFRESHED").at("/refreshedSources/0").asText());
        }
    }

    @Test
    public void unsubscribeClosesTheConnection() throws Exception {
        try (LineClient client = new LineClient()) {
            client.subscribe("subscribe");
            client.send("{'type':'unsubscribe'}");
            // null means the server closed the connection after the unsubscribe.
            assertNull(client.in.readLine());
        }
    }

    @Test
    public void unknownTypeIsIgnored() throws Exception {
        try (LineClient client = new LineClient()) {
            // If the server answered hello with anything, subscribe's next would read that line
            // first and fail its type check.
            client.send("{'type':'hello'}");
            client.subscribe("subscribe");
        }
    }
}
