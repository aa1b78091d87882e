/*
 * Checks DeltaCrawlerSession against a feed that the test serves itself. One session and socket
 * are shared, along with a handler that queues the list from each call and helpers that write a
 * line and wait for the call it causes. The tests share held state, so each one uses its own event
 * ids.
 */
package almerix.lib.recordfetcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import almerix.lib.datastructure.OddType;
import almerix.lib.datastructure.Record;
import almerix.lib.datastructure.SoccerEvent;

import org.junit.BeforeClass;
import org.junit.Test;

public class DeltaCrawlerSessionTest {
    private static final BlockingQueue<List<?>> calls = new LinkedBlockingQueue<>();
    private static ServerSocket feedServer;
    private static PrintWriter feed;
    private static DeltaCrawlerSession session;

    @BeforeClass
    public static void connect() throws IOException {
        feedServer = new ServerSocket(0);
        // accept waits at most ten seconds, so a session that never connects fails the setup
        // instead of hanging it.
        feedServer.setSoTimeout(10000);
        // Must come before the session is built, since the session reads the port at construction.
        System.setProperty("deltaCrawlerSession.port", String.valueOf(feedServer.getLocalPort()));
        session = new DeltaCrawlerSession();
        session.connect();
        acceptFeed();
        session.waitConnection();
        session.addDeltaEventHandler(new DeltaEventHandler() {
            public void onNewEvents(List<SoccerEvent> events) { calls.add(events); }
            public void onChangedEvents(List<SoccerEvent> events) { calls.add(events); }
            public void onSecondaryLiveStateChange(List<SoccerEvent> events) { calls.add(events); }
            public void onDeletedEvents(List<SoccerEvent> events) { calls.add(events); }
            public void onNewOdds(List<SoccerEvent> events) { calls.add(events); }
            public void onChangedOdds(List<SoccerEvent> events) { calls.add(events); }
            public void onRefreshedOdds(List<String> sources) { calls.add(sources); }
            public void onDeletedOdds(List<SoccerEvent> events) { calls.add(events); }
        });
    }

    private static void acceptFeed() throws IOException {
        feed = new PrintWriter(new OutputStreamWriter(feedServer.accept().getOutputStream(), StandardCharsets.UTF_8),
                true);
    }

    private static void send(String line) {
        // Single quotes become double quotes so the JSON reads easily in the tests; no test string
        // may contain an apostrophe.
        feed.println(line.replace('\'', '"'));
    }

    private static SoccerEvent fed(String line) throws InterruptedException {
        send(line);
        // Waits up to five seconds for the next handler call and returns its first item, so it
        // suits only lines about events.
        List<?> call = calls.poll(5, TimeUnit.SECONDS);
        assertNotNull("no handler was called for " + line, call);
        return (SoccerEvent) call.get(0);
    }

    private static SoccerEvent held(String eventId) {
        return session.getAllEvents().stream().filter(event -> event.getEventId().equals(eventId)).findFirst()
                .orElse(null);
    }

    private static List<Record> records(String eventId) {
        return new ArrayList<>(held(eventId).getRecords());
    }

    @Test
    public void oddsAreAddedReplacedAndRemovedBySourceOddIdAndOddType() throws Exception {
        fed("{'type':'EVENTS_NEW','events':[{'eventId':'o1','records':"
                + "[{'source':'sbo','oddId':1,'oddType':'LIVE','rateOver':0.95}]}]}");

        SoccerEvent newOdds = fed("{'type':'ODDS_NEW','events':[{'eventId':'o1','records':"
                + "[{'source':'sbo','oddId':1,'oddType':'TODAY','rateOver':1.2}]}]}");
        // ODDS_NEW hands handlers only the added record, while the held event now has two: the
        // same source and oddId, but TODAY differs from LIVE.
        assertEquals(1, newOdds.getRecords().size());
        assertEquals(2, records("o1").size());

        fed("{'type':'ODDS_CHANGED','events':[{'eventId':'o1','records':"
                + "[{'source':'sbo','oddId':1,'oddType':'LIVE','rateOver':0.8}]}]}");
        // The LIVE record took the new rate and kept its place; the TODAY record is unchanged.
        assertEquals(0.8, records("o1").get(0).getRateOver(), 0);
        assertEquals(1.2, records("o1").get(1).getRateOver(), 0);

        fed("{'type':'ODDS_DELETED','events':[{'eventId':'o1','records':"
                + "[{'source':'sbo','oddId':1,'oddType':'TODAY'}]}]}");
        assertEquals(1, records("o1").size());
        assertEquals(OddType.LIVE, records("o1").get(0).getOddType());
    }

    @Test
    public void changedEventKeepsItsRecordsAndDeletedEventLeaves() throws Exception {
        fed("{'type':'EVENTS_NEW','events':[{'eventId':'e1','league':'Serie A','records':"
                + "[{'source':'sbo','oddId':1,'oddType':'LIVE','rateOver':0.95}]}]}");

        SoccerEvent changed = fed("{'type':'EVENTS_CHANGED','events':[{'eventId':'e1','league':'Serie B'}]}");
        // The handler sees the held event, which kept its one record although the line carried
        // none.
        assertEquals(1, changed.getRecords().size());
        assertEquals("Serie B", held("e1").getLeague());
        assertEquals(1, records("e1").size());

        fed("{'type':'EVENTS_DELETED','events':[{'eventId':'e1'}]}");
        assertNull(held("e1"));
    }

    @Test
    public void skippedLinesLeaveTheNextLineToApply() throws Exception {
        // Each of these three lines is skipped without calling a handler: the event is not held,
        // the text is not JSON, and the type is unknown. If any of them did call one, fed below
        // would return that call instead.
        send("{'type':'ODDS_NEW','events':[{'eventId':'unheld','records':[]}]}");
        send("not json");
        send("{'type':'ODDS_UNKNOWN','events':[]}");

        assertEquals("next", fed("{'type':'EVENTS_NEW','events':[{'eventId':'next'}]}").getEventId());
    }

    @Test
    public void feedIsFollowedAgainAfterItCloses() throws Exception {
        // Closing the writer closes the socket, so the session's readLine gets null and it
        // reconnects after a second; acceptFeed takes that connection, and later tests use it.
        feed.close();
        acceptFeed();

        assertEquals("again", fed("{'type':'EVENTS_NEW','events':[{'eventId':'again'}]}").getEventId());
    }
}
