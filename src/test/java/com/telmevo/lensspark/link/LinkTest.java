/*
 * Drives Connector and Go3Link against FakeChannel, an in-memory glasses side that records every
 * frame written and reacts when a write is flushed. Tests read the command order from the second
 * payload byte of each recorded frame: 24 is the query the fake answers, and other values are only
 * compared with expected lists. connector() hands out the given channels in order and logs sleeps
 * and reported screen states, so tests see how many links were opened, how long the connector
 * waited and what reached the screen listener. SendRate's pacing and rate bounds are checked last.
 */
package com.telmevo.lensspark.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.telmevo.lensspark.protocol.Frames;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

public class LinkTest {
    /**
     * The bound answer to the binding check; its last four bytes reappear as the identifier in the
     * login checked below.
     */
    private static final byte[] BOUND = Frames.hex("10 18 da 01 0a 08 00 18 01 12 04 01 02 03 04");
    private static final byte[] SCREEN_ON = Frames.hex("10 14 ba 01 06 08 0a 5a 02 08 01");

    /** The glasses' side of one link: answers the binding check with {@code answer} and records each payload. */
    private static final class FakeChannel implements Channel {
        final byte[] answer;
        final int dropOn;
        /**
         * Every byte written, parsed again into payloads on demand.
         */
        final ByteArrayOutputStream wire = new ByteArrayOutputStream();
        Consumer<byte[]> inbound;
        boolean closed;

        FakeChannel(byte[] answer, int dropOn) { this.answer = answer; this.dropOn = dropOn; }

        @Override public void open(Consumer<byte[]> inbound, Runnable onLost) { this.inbound = inbound; }

        @Override public OutputStream output() {
            return new OutputStream() {
                @Override public void write(int b) { wire.write(b); }
                @Override public void flush() throws IOException {
                    // Looks at the frame just flushed: a command equal to dropOn throws Dropped as
                    // a lost link would, and the binding query, 24, gets answer delivered
                    // synchronously through inbound, unless answer is null.
                    int selector = last()[1];
                    if (selector == dropOn) throw new Channel.Dropped();
                    if (selector == 24 && answer != null) inbound.accept(Frames.frame(1, 1, 0, answer));
                }
            };
        }

        List<byte[]> payloads() { return Frames.payloads(wire.toByteArray()); }
        byte[] last() { return payloads().get(payloads().size() - 1); }
        List<Integer> selectors() {
            List<Integer> selectors = new ArrayList<>();
            for (byte[] payload : payloads()) selectors.add((int) payload[1]);
            return selectors;
        }

        @Override public void close() { closed = true; }
    }

    private final List<FakeChannel> channels = new ArrayList<>();
    private final List<Long> sleeps = new ArrayList<>();
    private final List<Integer> screens = new ArrayList<>();

    private Connector connector(FakeChannel... links) {
        List<FakeChannel> queue = new ArrayList<>(List.of(links));
        // Asking for more channels than given throws, so a test passing one channel also proves no
        // second link was opened.
        return new Connector(() -> { FakeChannel c = queue.remove(0); channels.add(c); return c; }, sleeps::add, screens::add);
    }

    @Test
    public void connectChecksBindingOnAFirstLinkAndLogsInOnASecond() throws IOException {
        FakeChannel check = new FakeChannel(BOUND, -1), session = new FakeChannel(null, -1);
        Go3Link link = connector(check, session).connect(new Operation(), () -> {});

        // The first link only carries the binding query and is closed once answered.
        assertEquals(List.of(24), check.selectors());
        assertTrue(check.closed);
        // The session link repeats 24 to log in with the identifier from BOUND, and a 500 ms pause
        // is taken during connect; the session stays open.
        assertEquals(List.of(20, 24, 35, 2), session.selectors());
        assertArrayEquals(Frames.hex("10 18 da 01 08 08 01 12 04 01 02 03 04"), session.payloads().get(1));
        assertTrue(sleeps.contains(500L));
        assertFalse(session.closed);

        // A frame arriving on the open session is decoded and its screen state passed to the
        // listener.
        session.inbound.accept(Frames.frame(9, 1, 0, SCREEN_ON));
        assertEquals(List.of(1), screens);
        link.showImage(new byte[] {1, 2});
        // showImage appends commands 15 then 33 on the same link.
        assertEquals(List.of(20, 24, 35, 2, 15, 33), session.selectors());
    }

    @Test
    public void connectWithoutLoginWhenUnboundOrUnanswered() throws IOException {
        connector(new FakeChannel(Frames.hex("10 18 da 01 04 08 00 18 00"), -1), new FakeChannel(null, -1))
                .connect(new Operation(), () -> {});
        // An unbound answer still leads to a session link, but without the login, so 24 is absent.
        assertEquals(List.of(20, 35, 2), channels.get(1).selectors());

        sleeps.clear();
        // With no answer, the connector sleeps POLL_MS at a time until QUERY_TIMEOUT_MS, then
        // connects without login; channels.get(3) is this connector's second link, and sleeps was
        // cleared so only this connect is counted.
        connector(new FakeChannel(null, -1), new FakeChannel(null, -1)).connect(new Operation(), () -> {});
        assertEquals(List.of(20, 35, 2), channels.get(3).selectors());
        assertEquals(Connector.QUERY_TIMEOUT_MS / Go3Link.POLL_MS, sleeps.stream().filter(ms -> ms == Go3Link.POLL_MS).count());
    }

    @Test
    public void refusedChecksAndDropsFailWithTheUsersMessage() {
        String[][] cases = {
            {"10 18 da 01 06 08 00 20 07 18 01", "The glasses refused the binding check. Try again."},
            {"10 18 da 01 04 08 00 18 01", "The glasses reported a binding without an identifier. Try again."},
            {"10 18 da 01 04 08 00 18 05", "The glasses gave an unexpected binding answer. Try again."},
        };
        // Each refusal fails connect with its message and closes the check link before any second
        // link is requested, as connector(check) holds only one.
        for (String[] c : cases) {
            FakeChannel check = new FakeChannel(Frames.hex(c[0]), -1);
            Connector.Failure failure = assertThrows(Connector.Failure.class,
                    () -> connector(check).connect(new Operation(), () -> {}));
            assertEquals(c[1], failure.getMessage());
            assertTrue(check.closed);
        }
        // A drop while command 2 is flushed on the session becomes a Failure with the generic
        // dropped message, while reconnect lets Channel.Dropped through unwrapped.
        Connector.Failure dropped = assertThrows(Connector.Failure.class,
                () -> connector(new FakeChannel(BOUND, -1), new FakeChannel(null, 2)).connect(new Operation(), () -> {}));
        assertEquals(Connector.DROPPED_DURING_CONNECT, dropped.getMessage());
        assertThrows(Channel.Dropped.class, () -> connector(new FakeChannel(null, 35)).reconnect(new Operation(), () -> {}));
    }

    @Test
    public void reconnectSkipsTheCheckAndCancelClosesTrackedLinks() throws IOException {
        FakeChannel session = new FakeChannel(null, -1);
        connector(session).reconnect(new Operation(), () -> {});
        // No 24: reconnect uses a single link and neither checks nor logs in.
        assertEquals(List.of(20, 35, 2), session.selectors());

        Operation operation = new Operation();
        FakeChannel check = new FakeChannel(null, -1);
        // The first sleep, taken while polling for the unanswered query, cancels the operation;
        // connect then fails and closes the check link.
        Connector cancelling = new Connector(() -> check, ms -> operation.cancel(), screens::add);
        IOException cancelled = assertThrows(IOException.class, () -> cancelling.connect(operation, () -> {}));
        assertEquals("Cancelled", cancelled.getMessage());
        assertTrue(check.closed);
        FakeChannel late = new FakeChannel(null, -1);
        // Once cancelled, the operation closes any link tracked afterwards at once.
        operation.track(new Go3Link(late, ms -> {}, screens::add));
        assertTrue(late.closed);
    }

    @Test
    public void disconnectShowsTheLastImageAndClosesEvenWhenSendingFails() {
        FakeChannel session = new FakeChannel(null, -1), dropping = new FakeChannel(null, 15);
        // No channels are queued, so disconnect works only on the link it is given.
        Connector connector = connector();
        connector.disconnect(new Go3Link(session, ms -> {}, screens::add), new byte[] {7});
        connector.disconnect(new Go3Link(dropping, ms -> {}, screens::add), new byte[] {7});
        // The last image goes out as 15, 33 before close; when the send drops at 15 the link is
        // still closed and disconnect throws nothing.
        assertEquals(List.of(15, 33), session.selectors());
        assertTrue(session.closed && dropping.closed);
    }

    @Test
    public void sendRatePacesWritesAndAdaptsWithinBounds() {
        SendRate rate = new SendRate();
        rate.connectionStarted(0);
        assertEquals(0, rate.waitNanos(230, 0));
        // The first wait after connectionStarted is 0; the next is the time for 230 bytes at 512
        // kbps: 230 × 8_000_000 / 512 = 3_593_750 ns.
        assertEquals(230 * 8_000_000L / 512, rate.waitNanos(230, 0));

        // A confirmation with first argument 100 raises the target to 544, one with 400 lowers it
        // to 510, and blocked halves 510 to 255.
        rate.confirmed(100, 1, 230, 1_000_000, 0);
        assertEquals(544, rate.targetKbps());
        rate.confirmed(400, 1, 230, 1_000_000, 0);
        assertEquals(510, rate.targetKbps());
        rate.blocked(0);
        assertEquals(255, rate.targetKbps());
        // Ten drops reach the floor MIN_KBPS and 200 fast confirmations the ceiling MAX_KBPS, so
        // the target stays within these bounds.
        for (int i = 0; i < 10; i++) rate.dropped();
        assertEquals(SendRate.MIN_KBPS, rate.targetKbps());
        for (int i = 0; i < 200; i++) rate.confirmed(0, 1, 1, 1, 0);
        assertEquals(SendRate.MAX_KBPS, rate.targetKbps());

        byte[] first = Frames.frame(1, 2, 0, new byte[4]), last = Frames.frame(1, 2, 1, new byte[4]);
        // Index 0 of 2 does not confirm while index 1 of 2, the last fragment, does; a 3-byte
        // input, shorter than any frame, also counts as confirming.
        assertFalse(SendRate.confirms(first));
        assertTrue(SendRate.confirms(last));
        assertTrue(SendRate.confirms(new byte[] {1, 2, 3}));
    }
}
