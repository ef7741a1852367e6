/*
 * Keeps the most recent messages in a power-of-two ring buffer that overwrites the oldest once
 * full, plus a second ring of time marks used to drop messages by age. markTime records that
 * everything written so far is no newer than a rounded timestamp, and its return value tells the
 * caller when a flush needs scheduling. flush later drops the messages before the newest mark not
 * later than a cutoff. recover replays the newest n messages, oldest first. Only size is shared
 * with other threads, through ordered writes and volatile reads; all other state belongs to one
 * owning thread.
 */
package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;
import com.dortaria.diffusion.utils.math.DiffusionMath;
import com.dortaria.diffusion.utils.unsafe.UnsafeAccess;

import java.util.Arrays;
import java.util.function.Consumer;

import net.jcip.annotations.NotThreadSafe;

/**
 * A ring buffer of {@link Message}s.
 */
@NotThreadSafe
public final class RecoveryBufferImpl implements RecoveryBuffer {
    /**
     * Timestamps are shifted right by this many bits so that marks are compared in buckets; the
     * default Integer.SIZE / 3 is 10, giving buckets of 1024 units, so 5000 and 5100 both round to
     * 4.
     */
    private static final int TIMESTAMP_ROUNDING =
            Integer.getInteger("diffusion.recoveryqueue.timestamp_rounding", Integer.SIZE / 3);

    private final Message[] messages;
    /**
     * Slot the next put writes; the oldest stored message sits at tail - size, masked.
     */
    private int tail;
    private int size;

    /**
     * Set once markTime has asked for a flush, so later marks return false until flush clears it.
     */
    private boolean expectingFlush = false;

    private final long[] times;
    /**
     * Parallel to times: each slot holds the tail position when a mark was taken, or -1 when
     * empty; messages before that position are no newer than the mark's time.
     */
    private final int[] indexes;
    /**
     * timesHead is the oldest mark and timesTail the next free slot; they are equal both when the
     * ring is empty and when it is full, told apart by indexes[timesHead] >= 0.
     */
    private int timesHead;
    private int timesTail;

    /**
     * Constructor.
     *
     * @param minimumMessages
     * @param minimumTimeIndex
     */
    public RecoveryBufferImpl(int minimumMessages, int minimumTimeIndex) {
        messages = new Message[DiffusionMath.findNextPowerOfTwo(minimumMessages)];
        final int timeIndexCapacity = DiffusionMath.findNextPowerOfTwo(minimumTimeIndex);
        times = new long[timeIndexCapacity];
        indexes = new int[timeIndexCapacity];
        Arrays.fill(indexes, -1);
    }

    @Override
    public void put(Message message) {
        messages[tail] = message;
        tail = messagesMask(tail + 1);
        if (size < messages.length) {
            soSize(size + 1);
        } else {
            // Once full, the oldest message sits at the new tail, so marks pointing there are
            // dropped; removeElements at a position equal to the messages head would clear the
            // whole buffer.
            while (indexes[timesHead] == tail) {
                indexes[timesHead] = -1;
                timesHead = indexMask(timesHead + 1);
            }
        }
    }

    @Override
    public boolean canRecover(int n) {
        return n >= 0 && n <= size;
    }

    @Override
    public void recover(int n, Consumer<Message> consumer) {
        assert canRecover(n) : n;

        // Walks slots tail - n to tail - 1, oldest first: tail 5 and n 3 delivers slots 2, 3 and
        // 4.
        for (int i = n; i > 0; i--) {
            consumer.accept(messages[messagesMask(tail - i)]);
        }
    }

    @Override
    public void clear() {
        Arrays.fill(messages, null);
        soSize(0);
        Arrays.fill(indexes, -1);
        timesHead = timesTail = 0;
    }

    @Override
    public boolean markTime(long timestamp) {
        // With no messages there is nothing to age out, so no mark and no flush.
        if (size <= 0) {
            return false;
        }

        final int h = timesHead, t = timesTail;
        final int firstIndex = indexes[h];
        final long roundedTimestamp = roundTimestamp(timestamp);
        if (firstIndex >= 0) {
            final int indexLast = indexMask(t - 1);
            // No message was put since the last mark, which already covers everything.
            if (indexes[indexLast] == tail) {
                return ensureFlushScheduled();
            }

            // Same rounded bucket as the last mark, so that mark moves forward to tail instead of
            // a new entry being added.
            if (times[indexLast] == roundedTimestamp) {
                indexes[indexLast] = tail;
                return ensureFlushScheduled();
            }
        }

        timesTail = indexMask(t + 1);
        times[t] = roundedTimestamp;
        indexes[t] = tail;

        // h == t with a live head means the ring was full and the new mark overwrote the oldest
        // one, so the messages it covered are dropped now and the head moves to the next-oldest
        // mark.
        if (h == t && firstIndex >= 0) {
            removeElements(firstIndex);
            timesHead = timesTail;
        }

        return ensureFlushScheduled();
    }

    /**
     * Returns true only for the first mark since the flag was last cleared, so one flush is
     * scheduled per batch of marks.
     */
    private boolean ensureFlushScheduled() {
        final boolean wasExpectingFlush = expectingFlush;
        expectingFlush = true;
        return !wasExpectingFlush;
    }

    @Override
    public boolean flush(long timestamp) {
        if (indexes[timesHead] < 0) {
            expectingFlush = false;
            return false;
        }

        // Scans marks from newest to oldest for the newest one no later than the cutoff; the
        // do-while also scans a full ring, where timesTail equals timesHead.
        int i = timesTail;
        final long roundedTimestamp = roundTimestamp(timestamp);
        do {
            final int previousI = i;
            i = indexMask(i - 1);
            if (times[i] <= roundedTimestamp) {
                // remove all elements earlier than this
                removeElements(indexes[i]);

                // remove all index elements up to and including this
                if (timesHead < previousI) {
                    Arrays.fill(indexes, timesHead, previousI, -1);
                } else {
                    Arrays.fill(indexes, timesHead, indexes.length, -1);
                    Arrays.fill(indexes, 0, previousI, -1);
                }

                timesHead = previousI;

                // The new head is the oldest mark newer than the cutoff; if it is live, another
                // flush is still needed.
                final boolean needsFlush = indexes[previousI] >= 0;
                expectingFlush = needsFlush;
                return needsFlush;
            }
        } while (i != timesHead);

        // Every mark is newer than the cutoff, so nothing is dropped and a flush stays expected.
        expectingFlush = true;
        return true;
    }

    @Override
    public int size() {
        // Volatile read paired with the ordered writes in soSize, so another thread can read the
        // count.
        return UnsafeAccess.UNSAFE.getIntVolatile(this, SIZE_OFFSET);
    }

    private static long roundTimestamp(long timestamp) {
        return timestamp >> TIMESTAMP_ROUNDING;
    }

    private void removeElements(int newElementsHead) {
        /*
         * Remove any elements from the buffer earlier than a particular index.
         */
        final int messagesHead = messagesMask(tail - size);
        final int newSize;
        if (messagesHead < newElementsHead) {
            Arrays.fill(messages, messagesHead, newElementsHead, null);
            newSize = size - (newElementsHead - messagesHead);
        } else if (messagesHead > newElementsHead) {
            // The live range wraps, so both ends are cleared: capacity 8, size 6 and tail 2 give
            // head 4, and removing before 1 clears 4 to 7 and 0, leaving 6 - 4 - 1 = 1 message.
            final int l = messages.length;
            Arrays.fill(messages, messagesHead, l, null);
            Arrays.fill(messages, 0, newElementsHead, null);
            newSize = (size - (l - messagesHead)) - (newElementsHead);
        } else {
            // Equal positions are taken to mean that every stored message precedes the mark.
            Arrays.fill(messages, null);
            newSize = 0;
        }
        soSize(newSize);
    }

    private int messagesMask(int p) {
        return mask(p, messages.length);
    }

    private int indexMask(int p) {
        return mask(p, times.length);
    }

    private static int mask(int p, int capacity) {
        // Requires a power-of-two capacity; negative positions wrap, so -1 with capacity 8 gives
        // 7.
        return p & (capacity - 1);
    }

    private void soSize(int newSize) {
        UnsafeAccess.UNSAFE.putOrderedInt(this, SIZE_OFFSET, newSize);
    }

    private static final long SIZE_OFFSET;

    static {
        try {
            // Depends on the field being named size; renaming it makes class initialisation fail.
            SIZE_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(RecoveryBufferImpl.class.getDeclaredField("size"));
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
