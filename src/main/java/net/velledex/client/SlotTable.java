package net.velledex.client;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The session's slot table: a set of in-flight request positions, each carrying the sequence id
 * expected next on that slot.
 *
 * <p>Each slot is handed out exclusively and taken back only when released, so two requests never
 * share a slot. With all usable slots held, another caller waits, which bounds the session's
 * concurrency.
 */
final class SlotTable {

    /**
     * One slot from the table. A caller receives one from {@link #acquire}, advances it once the
     * reply proves the sequence id was consumed, and releases it.
     */
    static final class Slot {

        private final int id;
        /**
         * Every slot's sequence id starts at 1.
         */
        private long sequenceId = 1;
        /** Set when a request on this slot timed out: the server may or may not have run it. */
        boolean unanswered;

        private Slot(int id) {
            this.id = id;
        }

        int id() {
            return id;
        }

        long sequenceId() {
            return sequenceId;
        }

        /** Advances the sequence id, skipping 0 when it wraps. */
        void advance() {
            sequenceId++;
            // The id is 64 bits here, so it wraps only after 2^64 advances. Zero is skipped so it
            // is never sent.
            if (sequenceId == 0) {
                sequenceId = 1;
            }
        }

        void stepBack() {
            sequenceId--;
        }

        @Override
        public String toString() {
            return "slot[" + id + " seq=" + sequenceId + "]";
        }
    }

    private final Slot[] slots;
    private final boolean[] inUse;

    private final ReentrantLock lock = new ReentrantLock();
    private final Condition available = lock.newCondition();

    /** Highest slot id handed out; the rest of the table is allocated but not used. */
    private int highestUsable;

    SlotTable(int size) {
        // A requested size of 0 or less still gets one slot, so acquire can always eventually
        // succeed.
        int n = Math.max(1, size);
        this.slots = new Slot[n];
        this.inUse = new boolean[n];
        for (int i = 0; i < n; i++) {
            slots[i] = new Slot(i);
        }
        this.highestUsable = n - 1;
    }

    int size() {
        return slots.length;
    }

    int highestSlotId() {
        lock.lock();
        try {
            return highestUsable;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Takes a free slot, waiting up to {@code timeoutMs} if all are in flight. The wait is bounded
     * so a wedged server surfaces as an exception instead of parking the caller forever.
     */
    Slot acquire(long timeoutMs) throws IOException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        lock.lock();
        try {
            while (true) {
                // The lowest free id is taken first, which keeps traffic on low slots when the
                // server narrows the table.
                for (int i = 0; i <= highestUsable; i++) {
                    if (!inUse[i]) {
                        inUse[i] = true;
                        return slots[i];
                    }
                }
                // The deadline is fixed once, so spurious wakeups and lost races do not extend the
                // total wait.
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    throw new IOException("no session slot became free within " + timeoutMs + " ms; "
                            + "all " + (highestUsable + 1) + " are in flight");
                }
                if (!available.await(remaining, TimeUnit.NANOSECONDS)) {
                    throw new IOException("no session slot became free within " + timeoutMs + " ms");
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("interrupted waiting for a session slot");
        } finally {
            lock.unlock();
        }
    }

    void release(Slot slot) {
        lock.lock();
        try {
            inUse[slot.id] = false;
            // Signals one waiter because exactly one slot was freed.
            available.signal();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Applies the server's target highest slot id, clamped to the table's size. A negative target
     * is ignored. Slots above a narrowed limit that are already in flight stay held until released;
     * no new request is given one.
     */
    void applyTargetHighest(int target) {
        if (target < 0) {
            return;
        }
        lock.lock();
        try {
            // A target beyond the table is clamped, because the table is never grown.
            int clamped = Math.min(target, slots.length - 1);
            if (clamped == highestUsable) {
                return;
            }
            highestUsable = clamped;
            // A narrowing also wakes waiters; they rescan and wait again.
            available.signalAll();             // a widening may unblock waiters
        } finally {
            lock.unlock();
        }
    }

    @Override
    public String toString() {
        return "SlotTable[" + slots.length + " slots, highest usable " + highestSlotId() + "]";
    }
}
