package com.quavora.app;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Collects the requests waiting for the permission dialog's answer, and checks which permissions
 * are held.
 */
final class MigAsk<T> {

    private final List<T> waiting = new ArrayList<>();
    private boolean open;

    /** Registers a request; true when it is this one that opens the dialog. */
    synchronized boolean add(T waiter) {
        waiting.add(waiter);
        // Later requests only join the queue. The first request alone opens the dialog.
        if (open) return false;
        open = true;
        return true;
    }

    /** Removes a waiter that stopped waiting. */
    synchronized boolean remove(T waiter) {
        return waiting.remove(waiter);
    }

    synchronized boolean isOpen() {
        return open;
    }

    /** Marks the dialog as answered and hands back every request that must be answered. */
    synchronized List<T> answer() {
        open = false;
        // The list is copied before clearing, so the caller can answer the waiters outside the
        // lock.
        List<T> answered = new ArrayList<>(waiting);
        waiting.clear();
        return answered;
    }

    /** Whether every permission the grant needs has been given. */
    static boolean allHeld(String[] needed, Set<String> held) {
        // A null list needs nothing. A null held set fails whenever anything is needed.
        if (needed == null) return true;
        for (String permission : needed) {
            if (held == null || !held.contains(permission)) return false;
        }
        return true;
    }
}
