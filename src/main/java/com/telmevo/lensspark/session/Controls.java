/*
 * Turns a SessionMachine phase into the session button's text and enabled flag, the Quick Settings
 * tile's label and subtitle, and a status sentence. Some answers also depend on whether a
 * reconnect is bringing a share back, whether the glasses display sleeps, and the reconnect
 * attempt. Every method is static and reads only its arguments, so the same inputs always give the
 * same strings. tileLabel is built on tileStops, so the tile's wording and its stop action can't
 * disagree.
 */
package com.telmevo.lensspark.session;

/**
 * What the session controls show for each phase — pure, so every surface that
 * shows the session derives the same text. This only decides button text and
 * whether it is {@code enabled}.
 */
public final class Controls {
    /** Button text. */
    public final String label;
    /** A phase with nothing to act on (DISCONNECTING) dims the button rather
     *  than hiding it. */
    public final boolean enabled;

    /**
     * Only the of factories build instances, and both fields are final, so a returned Controls
     * never changes.
     */
    private Controls(String label, boolean enabled) {
        this.label = label;
        this.enabled = enabled;
    }

    /** The resting shape (not resuming a share): "Stop sharing" while sharing,
     *  "Cancel" while connecting, reconnecting or on the consent prompt, a
     *  disabled "Disconnecting…" until the link is gone, otherwise
     *  "Share screen". */
    public static Controls of(SessionMachine.Phase phase) {
        // With resumeSharing false, RECONNECTING reads "Cancel".
        return of(phase, false);
    }

    /** While reconnecting the label depends on whether the stream is coming
     *  back: a share being resumed shows "Stop sharing", otherwise "Cancel". */
    public static Controls of(SessionMachine.Phase phase, boolean resumeSharing) {
        // DISCONNECTED lands in default and reads the same as CONNECTED; a null phase throws
        // NullPointerException from the switch.
        switch (phase) {
            case CONNECTING:
            case CONSENT:
                return new Controls("Cancel", true);
            case CONNECTED:
                return new Controls("Share screen", true);
            case SHARING:
                return new Controls("Stop sharing", true);
            case RECONNECTING:
                // Example: a drop during SHARING leaves resumeSharing true, so the button reads
                // "Stop sharing"; a drop from an idle link reads "Cancel". Both stay enabled.
                return new Controls(resumeSharing ? "Stop sharing" : "Cancel", true);
            case DISCONNECTING:
                return new Controls("Disconnecting…", false);
            default:
                return new Controls("Share screen", true);
        }
    }

    /** Whether the Quick Settings tile acts as stop-sharing: sharing in
     *  progress, or a reconnect that is bringing a share back. */
    public static boolean tileStops(SessionMachine.Phase phase, boolean resumeSharing) {
        // Example: RECONNECTING with resumeSharing false is not a stop, so the tile reads "Share
        // screen" then.
        return phase == SessionMachine.Phase.SHARING
                || (phase == SessionMachine.Phase.RECONNECTING && resumeSharing);
    }

    /** The tile's label: "Stop sharing" in {@link #tileStops},
     *  otherwise "Share screen". */
    public static String tileLabel(SessionMachine.Phase phase, boolean resumeSharing) {
        return tileStops(phase, resumeSharing) ? "Stop sharing" : "Share screen";
    }

    /** The Quick Settings tile's state subtitle — link-state
     *  ("Connected", "Sharing"), not action wording. */
    public static String tileState(SessionMachine.Phase phase) {
        // CONSENT reports "Connected" because the link is up while the permission prompt waits;
        // DISCONNECTED falls to the default.
        switch (phase) {
            case CONNECTING: return "Connecting…";
            case RECONNECTING: return "Reconnecting…";
            case CONNECTED:
            case CONSENT: return "Connected";
            case SHARING: return "Sharing";
            case DISCONNECTING: return "Disconnecting…";
            default: return "Not connected";
        }
    }

    public static String status(SessionMachine.Phase phase, boolean glassesAsleep) {
        // Attempt 1 is passed because the attempt appears only in the RECONNECTING text.
        return status(phase, glassesAsleep, 1);
    }

    /**
     * attempt is printed as given and not checked against RECONNECT_ATTEMPTS; attempt 3 gives
     * "(attempt 3 of 5)". glassesAsleep changes only the SHARING and CONNECTED wording.
     */
    public static String status(SessionMachine.Phase phase, boolean glassesAsleep, int attempt) {
        switch (phase) {
            case CONNECTING:
                return "Connecting to your glasses…";
            case RECONNECTING:
                return "Reconnecting to your glasses… "
                        + "(attempt " + attempt + " of "
                        + SessionMachine.RECONNECT_ATTEMPTS + ")";
            case DISCONNECTING:
                // Matches the button's "Disconnecting…" instead of falling through
                // to "Not connected".
                return "Disconnecting…";
            case CONSENT:
                return "Waiting for Android's screen-sharing permission…";
            case SHARING:
                return glassesAsleep
                        ? "Sharing paused while the glasses display sleeps."
                        : "Sharing your screen to the glasses.";
            case CONNECTED:
                return glassesAsleep
                        ? "Connected. Glasses display is asleep."
                        : "Connected. Ready to share your screen.";
            default:
                return "Not connected. The last image may remain on the glasses.";
        }
    }
}
