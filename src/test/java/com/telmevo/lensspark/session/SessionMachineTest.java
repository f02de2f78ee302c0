/*
 * Drives SessionMachine through its phases with plain method calls and checks the set of effects
 * each call returns, along with phase, problem text and reconnect counters. Results that arrive
 * later, such as connected, linkLost or reconnectFailed, are passed a generation the test read
 * from the machine. That lets a test show that results carrying an older generation are dropped.
 * The shared helper brings a fresh machine to SHARING, and the last test checks the labels and
 * status texts that Controls derives from a phase.
 */
package com.telmevo.lensspark.session;

import static com.telmevo.lensspark.session.SessionMachine.Effect.CLOSE_LINK;
import static com.telmevo.lensspark.session.SessionMachine.Effect.CONNECT;
import static com.telmevo.lensspark.session.SessionMachine.Effect.DISCONNECT;
import static com.telmevo.lensspark.session.SessionMachine.Effect.RECONNECT;
import static com.telmevo.lensspark.session.SessionMachine.Effect.SEND_STOPPED_CARD;
import static com.telmevo.lensspark.session.SessionMachine.Effect.START_CAPTURE;
import static com.telmevo.lensspark.session.SessionMachine.Effect.STOP_CAPTURE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telmevo.lensspark.session.SessionMachine.Phase;

import java.util.Set;

import org.junit.Test;

public class SessionMachineTest {
    /**
     * JUnit 4 builds a new test instance for each test method, so every test starts from a fresh
     * machine. The supplier handed to the constructor always returns 0L.
     */
    private final SessionMachine machine = new SessionMachine(() -> 0L);

    /**
     * Brings the machine to SHARING: share starts CONNECTING, connected with the current
     * generation moves it to CONSENT, and granting consent starts capture, as the first test
     * checks step by step.
     */
    private void sharing() {
        machine.share();
        machine.connected(machine.generation());
        machine.consentGranted();
    }

    @Test
    public void shareConnectsAsksConsentOnceAndStopsBackToIdle() {
        assertEquals(Set.of(CONNECT), machine.share());
        assertEquals(Phase.CONNECTING, machine.phase());
        machine.connected(machine.generation());
        assertEquals(Phase.CONSENT, machine.phase());
        // The first take consumes the consent request, so the second take returns false.
        assertTrue(machine.takeConsentRequest());
        assertFalse(machine.takeConsentRequest());
        assertEquals(Set.of(START_CAPTURE), machine.consentGranted());
        assertEquals(Phase.SHARING, machine.phase());

        assertEquals(Set.of(STOP_CAPTURE, SEND_STOPPED_CARD), machine.stopSharing());
        assertEquals(Phase.CONNECTED, machine.phase());
        // Once the link is up, sharing again needs no CONNECT effect and goes straight back to
        // CONSENT.
        assertEquals(Set.of(), machine.share());
        assertEquals(Phase.CONSENT, machine.phase());
        machine.consentDenied();
        assertEquals(Phase.CONNECTED, machine.phase());
    }

    @Test
    public void staleCompletionsAreIgnoredAfterCancelOrFailure() {
        machine.share();
        // The generation is read before cancel, so passing it to connected afterwards stands for a
        // connection attempt that finishes late. It must cause no effect and leave the machine
        // DISCONNECTED.
        long stale = machine.generation();
        assertEquals(Set.of(CLOSE_LINK), machine.cancel());
        assertEquals(Set.of(), machine.connected(stale));
        assertEquals(Phase.DISCONNECTED, machine.phase());

        machine.share();
        // An empty failure message is reported as the generic text. The next successful connect
        // clears the problem, as the last check of this test shows.
        assertEquals(Set.of(CLOSE_LINK), machine.connectFailed(machine.generation(), ""));
        assertEquals("Something went wrong", machine.problem());
        machine.share();
        machine.connected(machine.generation());
        assertNull(machine.problem());
    }

    @Test
    public void linkLostWhileSharingReconnectsAndResumes() {
        sharing();
        long before = machine.generation();
        // The first loss closes the link and schedules a reconnect. Reporting a loss again with
        // the same older generation gives no effects, and capture stays on while reconnecting.
        assertEquals(Set.of(CLOSE_LINK, RECONNECT), machine.linkLost(before, "gone"));
        assertEquals(Set.of(), machine.linkLost(before, "twice"));
        assertTrue(machine.capturing());
        // The delay goes from 1000 ms to 2000 ms after one failed retry with canRetry true.
        assertEquals(1000, machine.reconnectDelayMs());
        assertEquals(Set.of(CLOSE_LINK, RECONNECT), machine.reconnectFailed(machine.generation(), "x", true));
        assertEquals(2000, machine.reconnectDelayMs());
        machine.reconnected(machine.generation());
        assertEquals(Phase.SHARING, machine.phase());
        assertEquals(0, machine.reconnectAttempt());
    }

    @Test
    public void reconnectGivesUpAfterFiveAttemptsOrWhenItCannotRetry() {
        sharing();
        machine.linkLost(machine.generation(), "gone");
        // The loop reports RECONNECT_ATTEMPTS - 1 failures, after which the delay reads 15000 ms.
        // The next failure gives up with STOP_CAPTURE and CLOSE_LINK but no RECONNECT, and puts
        // its reason into the problem text.
        for (int attempt = 1; attempt < SessionMachine.RECONNECT_ATTEMPTS; attempt++) machine.reconnectFailed(machine.generation(), "x", true);
        assertEquals(15000, machine.reconnectDelayMs());
        assertEquals(Set.of(STOP_CAPTURE, CLOSE_LINK), machine.reconnectFailed(machine.generation(), "no radio", true));
        assertEquals(Phase.DISCONNECTED, machine.phase());
        assertEquals("Lost the glasses and couldn't reconnect: no radio", machine.problem());

        machine.share();
        machine.connected(machine.generation());
        // Denying consent leaves the link connected but not capturing. So when a retry fails with
        // canRetry false, the machine gives up at once with only CLOSE_LINK, and a null reason
        // leaves the colon part out of the message.
        machine.consentDenied();
        machine.linkLost(machine.generation(), "gone");
        assertEquals(Set.of(CLOSE_LINK), machine.reconnectFailed(machine.generation(), null, false));
        assertEquals("Lost the glasses and couldn't reconnect.", machine.problem());
    }

    @Test
    public void disconnectStopsCaptureAndIdleExpiryNeedsTheCurrentEpoch() {
        sharing();
        // Disconnecting while sharing stops capture as well. The disconnected report with the
        // current generation and no reason then closes the link.
        assertEquals(Set.of(STOP_CAPTURE, DISCONNECT), machine.disconnect());
        assertEquals(Set.of(CLOSE_LINK), machine.disconnected(machine.generation(), null));
        assertEquals(Phase.DISCONNECTED, machine.phase());

        sharing();
        // The epoch read while sharing is stale once stopSharing has run, so its expiry is
        // ignored. Expiry with the epoch read afterwards asks for DISCONNECT.
        long epoch = machine.idleEpoch();
        machine.stopSharing();
        assertEquals(Set.of(), machine.idleExpired(epoch));
        assertEquals(Set.of(DISCONNECT), machine.idleExpired(machine.idleEpoch()));
        // A reason given to disconnected becomes the problem text unchanged.
        machine.disconnected(machine.generation(), "lost");
        assertEquals("lost", machine.problem());
    }

    @Test
    public void controlsFollowThePhase() {
        // While reconnecting, the button reads Stop sharing when capture is on, and the
        // one-argument form gives Cancel. The tile shows Share screen when not capturing, CONSENT
        // counts as Connected on the tile, and the status names the attempt out of five.
        assertEquals("Stop sharing", Controls.of(Phase.RECONNECTING, true).label);
        assertEquals("Cancel", Controls.of(Phase.RECONNECTING).label);
        assertFalse(Controls.of(Phase.DISCONNECTING).enabled);
        assertTrue(Controls.tileStops(Phase.RECONNECTING, true));
        assertEquals("Share screen", Controls.tileLabel(Phase.RECONNECTING, false));
        assertEquals("Connected", Controls.tileState(Phase.CONSENT));
        assertEquals("Reconnecting to your glasses… (attempt 3 of 5)", Controls.status(Phase.RECONNECTING, false, 3));
        assertEquals("Sharing paused while the glasses display sleeps.", Controls.status(Phase.SHARING, true));
    }
}
