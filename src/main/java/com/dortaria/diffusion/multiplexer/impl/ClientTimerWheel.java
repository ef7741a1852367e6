package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.collections.ExpandableArray;
import com.dortaria.diffusion.collections.UnsafeBitSetAccess;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.util.BitSet;

import net.jcip.annotations.NotThreadSafe;

/**
 * Timer wheel for scheduling multiplexer client polling.
 * <p>
 * Assumes clients can be identified by
 * an integer id. NOT thread-safe.
 */
@NotThreadSafe
public final class ClientTimerWheel extends CacheLinePadding {

    /**
     * No slots: drainExpired always returns Long.MAX_VALUE and any add throws.
     */
    public static final ClientTimerWheel EMPTY = new ClientTimerWheel(0, 0);

    /** Slot size as a power of two */
    private final int granularity;

    /** Client identities scheduled in each slot */
    private final BitSet[] slots;

    /** Current slot we are up to */
    private int position = 0;

    /** Mask to wrap slot indices onto the wheel */
    private final int mask;

    /** Last time we processed */
    private long lastExpired = 0L;

    private long cachedNextTime = Long.MAX_VALUE;

    /**
     * Construct a TimeWheel covering the necessary range.
     * All times are in milliseconds.
     *
     * @param timeoutSlots limit on size of delays supported (in slots)
     * @param granularity of slots in power of two (e.g. 2 => 2^2 => 4 millis)
     */
    public ClientTimerWheel(int timeoutSlots, int granularity) {

        // granularity is a shift count from 0 to 64.
        if (granularity < 0 || granularity > Long.SIZE) {
            throw new IllegalArgumentException("unsupported granularity: " + granularity);
        }

        this.granularity = granularity;

        // Round up to power of 2 for efficient calculations
        int numberOfSlots = timeoutSlots == 0 ? 0 : DiffusionMath.findNextPowerOfTwo(timeoutSlots + 1);
        // One more than timeoutSlots, rounded up, so a delay of exactly timeoutSlots slots fits:
        // for example 100 becomes 101, then 128 slots with mask 127.
        this.slots = new BitSet[numberOfSlots];
        this.mask = numberOfSlots - 1;

        for (int i = 0; i < numberOfSlots; ++i) {
            slots[i] = new BitSet();
        }

        if (numberOfSlots != 0) {
            // -1 means the next time is unknown, so drainExpired will not take the Long.MAX_VALUE
            // shortcut.
            cachedNextTime = -1L;
        }
    }

    /**
     * Add a client to the wheel.
     *
     * @param clientIdentity
     * @param delay millis
     */
    public void add(int clientIdentity, long delay) {

        // Delay in slots relative to the current position; for example a 10 ms delay at
        // granularity 2 is 2 slots.
        int s = timeToSlots(delay);
        if (s >= slots.length) {
            throw new IllegalArgumentException("delay=" + delay + " too large for " + this);
        }
        slot(position + s).set(clientIdentity);
        cachedNextTime = Math.min(delay, cachedNextTime);
    }

    /**
     * Execute the callback on all clients that have backed off and need re-processing.
     *
     * @param now
     * @param clientMap
     * @param callback
     * @return delay in ms until a client next becomes due for processing, or {@link Long#MAX_VALUE} if there are
     * no delayed clients
     */
    public <E> long drainExpired(long now, ExpandableArray<E> clientMap, ExpiryCallback<? super E> callback) {

        if (cachedNextTime == Long.MAX_VALUE) {
            return Long.MAX_VALUE;
        }

        int oldPosition = this.position;
        // For example, 9 ms elapsed at granularity 2 is 2 slots; the 1 ms remainder is carried
        // over to the next call.
        final int numberOfSlots = timeToSlots(now - lastExpired);

        // Skip out early if we have no slots to process
        if (numberOfSlots == 0 && slots[oldPosition].isEmpty()) {
            return cachedNextTime;
        }

        return drain(now, clientMap, callback, oldPosition, numberOfSlots);
    }

    private <E> long drain(long now, final ExpandableArray<E> clientMap, final ExpiryCallback<? super E> callback,
        int oldPosition, final int numberOfSlots) {

        // The advance is capped at one full turn, so a long gap still visits each slot.
        int newPosition = oldPosition + Math.max(0, Math.min(slots.length, numberOfSlots));

        this.position = newPosition & mask;
        this.lastExpired = now - ((now - lastExpired) & (slotsToTime(1) - 1));

        // Inclusive at both ends, so the current slot is drained even when no full slot has
        // elapsed.
        for (int i = oldPosition; i <= newPosition; ++i) {
            BitSet s = slot(i);
            UnsafeBitSetAccess.forEach(s, j -> {
                E client = clientMap.getUnchecked(j);
                // Ids with no client entry are skipped, but their bits are still cleared.
                if (client != null) {
                    callback.onExpired(now, client);
                }
            });
            s.clear();
        }

        long nextTime = nextTime(oldPosition, newPosition);
        cachedNextTime = nextTime;
        return nextTime;
    }

    /**
     * Scan for the next client to be queued.
     *
     * @param oldPosition
     * @param newPosition
     * @return delay until we next process a client, or Long.MAX_VALUE if no clients are waiting
     */
    private long nextTime(int oldPosition, int newPosition) {

        // Scans up to one turn ahead; the result is in ms, for example 3 slots at granularity 2 is
        // 12 ms.
        for (int i = newPosition + 1; i < oldPosition + slots.length; ++i) {
            if (!slot(i).isEmpty()) {
                return slotsToTime(i - newPosition);
            }
        }

        return Long.MAX_VALUE;
    }

    private BitSet slot(int index) {

        // The mask only wraps correctly because the slot count is a power of two.
        return slots[index & mask];
    }

    /**
     * Time to number of slots.
     *
     * @param delta
     * @return number of slots
     */
    private int timeToSlots(long delta) {

        return (int) (delta >> granularity);
    }

    /**
     * Number of slots to time.
     *
     * @param slot
     * @return timeout
     */
    private long slotsToTime(int slot) {

        return (long) slot << granularity;
    }

    @Override
    public String toString() {

        return getClass().getSimpleName() + "[slots=" + slots.length + " granularity=" + granularity + ']';
    }

    @FunctionalInterface
    public static interface ExpiryCallback<T> {

        void onExpired(long now, T client);
    }
}
