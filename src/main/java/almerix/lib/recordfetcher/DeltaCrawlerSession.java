/*
 * Keeps an in-memory set of the crawler's events by reading JSON lines from a socket and applying
 * each one as a delta. A daemon thread started by connect opens the socket, releases
 * waitConnection, passes every line to apply, and reconnects after a failure, a timeout or the
 * feed closing. apply changes the held map according to the line's type and then passes the result
 * to the registered handlers. getAllEvents takes the same lock, so a snapshot never sees a line
 * half applied.
 */
package almerix.lib.recordfetcher;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import almerix.lib.datastructure.Record;
import almerix.lib.datastructure.SoccerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Follows the crawler's feed: reads its delta lines over TCP from the host and port in the system
 * properties {@code deltaCrawlerSession.host} and {@code deltaCrawlerSession.port}, keeps every event
 * by its id, applies each line and then hands it to every {@link DeltaEventHandler}, both while holding the
 * session's lock.
 */
public class DeltaCrawlerSession {
    private static Logger log = LoggerFactory.getLogger(DeltaCrawlerSession.class);

    /**
     * Both values are read when the session is constructed, so the system properties must be set
     * before it is built; the tests rely on this.
     */
    private final String host = System.getProperty("deltaCrawlerSession.host", "localhost");
    private final int port = Integer.getInteger("deltaCrawlerSession.port", 7001);
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Insertion order is kept, so getAllEvents lists events in the order they first arrived;
     * putting an id again keeps its place.
     */
    private final Map<String, SoccerEvent> events = new LinkedHashMap<>();
    /**
     * Copy-on-write, so handlers can be added while the reader thread iterates the list.
     */
    private final List<DeltaEventHandler> handlers = new CopyOnWriteArrayList<>();
    /**
     * Counted down on every successful connect, but only the first has an effect, so
     * waitConnection never blocks again after a reconnect.
     */
    private final CountDownLatch connected = new CountDownLatch(1);
    private int subscriberRestartInterval;

    /**
     * One line of the feed.
     */
    private static class FeedLine {
        public String type;
        public List<SoccerEvent> events;
        public List<String> sources;
    }

    /**
     * @param seconds how long the feed may send nothing before it is connected anew; 0 means forever.
     */
    public void setSubscriberRestartInterval(int seconds) {
        this.subscriberRestartInterval = seconds;
    }

    /**
     * Start reading the feed on a thread of its own, connecting again a second after it fails or closes.
     */
    public void connect() {
        Thread reader = new Thread(this::readFeed, "delta-crawler-session");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Block until the feed is connected.
     */
    public void waitConnection() {
        try {
            connected.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void addDeltaEventHandler(DeltaEventHandler handler) {
        handlers.add(handler);
    }

    /**
     * @return a copy of every event held now.
     */
    public synchronized Collection<SoccerEvent> getAllEvents() {
        // Maps each held event through the mapper while holding the lock, so the list falls
        // between two applied lines.
        return events.values().stream().map(event -> mapper.convertValue(event, SoccerEvent.class))
                .collect(Collectors.toList());
    }

    private void readFeed() {
        while (true) {
            try (Socket socket = new Socket(host, port)) {
                // Seconds become milliseconds, e.g. 30 gives 30000, and 0 means no timeout; a
                // timeout throws SocketTimeoutException, an IOException, so a reconnect follows.
                socket.setSoTimeout(subscriberRestartInterval * 1000);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                log.info("Connected to the feed at {}:{}", host, port);
                connected.countDown();
                String line;
                // readLine returns null when the feed closes its end, which ends the loop and
                // leads to a reconnect.
                while ((line = reader.readLine()) != null) {
                    apply(line);
                }
                log.info("The feed closed");
            } catch (IOException e) {
                log.warn("Feed at {}:{}: {}", host, port, e.toString());
            }
            try {
                // A second passes between attempts; an interrupt ends the thread for good.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Synchronized with getAllEvents; handlers are called from inside, so they run under this lock
     * on the reader thread.
     */
    private synchronized void apply(String line) {
        try {
            FeedLine feed = mapper.readValue(line, FeedLine.class);
            // A missing type makes the switch throw a NullPointerException, which the catch below
            // turns into a skipped line.
            switch (feed.type) {
            case "EVENTS_NEW":
                feed.events.forEach(event -> events.put(event.getEventId(), event));
                notifyHandlers(feed.events, DeltaEventHandler::onNewEvents);
                break;
            case "EVENTS_CHANGED":
                // Copies every field except eventId, records and allLiveState, and hands handlers
                // the held event, so that event still carries its existing records.
                notifyHandlers(applyToHeld(feed.events, (held, event) -> {
                    held.setLeague(event.getLeague());
                    held.setHost(event.getHost());
                    held.setGuest(event.getGuest());
                    held.setLiveState(event.getLiveState());
                    held.setAllOriginalEventIds(event.getAllOriginalEventIds());
                    held.setCreatedTime(event.getCreatedTime());
                    return held;
                }), DeltaEventHandler::onChangedEvents);
                break;
            case "EVENTS_2ND_LS_CHANGED":
                notifyHandlers(applyToHeld(feed.events, (held, event) -> {
                    held.setAllLiveState(event.getAllLiveState());
                    return held;
                }), DeltaEventHandler::onSecondaryLiveStateChange);
                break;
            case "EVENTS_DELETED":
                // remove returns the held event it just removed, and that is what handlers
                // receive.
                notifyHandlers(applyToHeld(feed.events, (held, event) -> events.remove(held.getEventId())),
                        DeltaEventHandler::onDeletedEvents);
                break;
            case "ODDS_NEW":
                notifyHandlers(applyToHeld(feed.events, (held, event) -> {
                    // Builds a new list of the held records plus the feed's; handlers get the feed
                    // event, which carries only the added records.
                    List<Record> records = new ArrayList<>(held.getRecords());
                    records.addAll(event.getRecords());
                    held.setRecords(records);
                    return event;
                }), DeltaEventHandler::onNewOdds);
                break;
            case "ODDS_CHANGED":
                notifyHandlers(applyToHeld(feed.events, (held, event) -> {
                    // Each held record is swapped for the first feed record with the same key, and
                    // feed records with no held match are dropped. E.g. held [LIVE 0.95, TODAY
                    // 1.2] with feed [LIVE 0.8] gives [LIVE 0.8, TODAY 1.2].
                    held.setRecords(held.getRecords().stream()
                            .map(record -> event.getRecords().stream().filter(changed -> sameOdd(record, changed))
                                    .findFirst().orElse(record))
                            .collect(Collectors.toList()));
                    return event;
                }), DeltaEventHandler::onChangedOdds);
                break;
            case "ODDS_DELETED":
                notifyHandlers(applyToHeld(feed.events, (held, event) -> {
                    // Keeps only the held records that match no feed record, so sending a record
                    // that is not held changes nothing.
                    held.setRecords(held.getRecords().stream()
                            .filter(record -> event.getRecords().stream().noneMatch(deleted -> sameOdd(record, deleted)))
                            .collect(Collectors.toList()));
                    return event;
                }), DeltaEventHandler::onDeletedOdds);
                break;
            case "ODDS_SRC_REFRESHED":
                notifyHandlers(feed.sources, DeltaEventHandler::onRefreshedOdds);
                break;
            default:
                log.warn("Skipping feed line of unknown type: {}", line);
                break;
            }
        } catch (IOException | RuntimeException e) {
            log.warn("Skipping feed line {}: {}", line, e.toString());
        }
    }

    /**
     * Apply each of the feed's events to the held event with its id; those not held are left out.
     * @return what the change returns for each held event.
     */
    private List<SoccerEvent> applyToHeld(List<SoccerEvent> feedEvents,
            BiFunction<SoccerEvent, SoccerEvent, SoccerEvent> change) {
        List<SoccerEvent> applied = new ArrayList<>();
        for (SoccerEvent event : feedEvents) {
            SoccerEvent held = events.get(event.getEventId());
            // Unheld events are logged and left out; if none are held, the list is empty and no
            // handler is called.
            if (held == null) {
                log.warn("Skipping event {}: not held", event.getEventId());
            } else {
                applied.add(change.apply(held, event));
            }
        }
        return applied;
    }

    private <T> void notifyHandlers(List<T> items, BiConsumer<DeltaEventHandler, List<T>> call) {
        // An empty list calls no handler, e.g. an ODDS_NEW line that names only unheld events.
        if (!items.isEmpty()) {
            handlers.forEach(handler -> call.accept(handler, items));
        }
    }

    private static boolean sameOdd(Record record, Record other) {
        return Objects.equals(record.getSource(), other.getSource()) && record.getOddId() == other.getOddId()
                && record.getOddType() == other.getOddType();
    }
}
