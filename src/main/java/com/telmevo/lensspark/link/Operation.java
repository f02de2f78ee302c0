/*
 * One connect, reconnect or disconnect attempt. Every link the attempt opens is tracked, so cancel
 * can close them from another thread; a link tracked after cancel is closed at once, and check
 * turns a cancel into the same "Cancelled" IOException the channel raises.
 */
package com.telmevo.lensspark.link;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class Operation {
    private final List<Go3Link> links = new ArrayList<>();
    private boolean cancelled;

    public Go3Link track(Go3Link link) {
        synchronized (this) {
            links.add(link);
            if (!cancelled) return link;
        }
        link.close();
        return link;
    }

    public void cancel() {
        List<Go3Link> open;
        synchronized (this) {
            cancelled = true;
            open = new ArrayList<>(links);
        }
        for (Go3Link link : open) link.close();
    }

    public synchronized boolean cancelled() { return cancelled; }

    public void check() throws IOException {
        if (cancelled()) throw new IOException("Cancelled");
    }
}
