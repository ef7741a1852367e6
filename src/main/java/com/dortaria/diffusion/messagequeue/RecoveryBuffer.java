package com.dortaria.diffusion.messagequeue;

import com.dortaria.diffusion.message.Message;

import java.util.function.Consumer;

public interface RecoveryBuffer {
    /** Static empty recovery buffer */
    RecoveryBuffer EMPTY_RECOVERY_BUFFER = new RecoveryBuffer() {
        @Override
        public void put(Message message) {
            // Do nothing
        }
        @Override
        public boolean canRecover(int messageSequence) {
            // Only sequence 0 counts as recoverable from an empty buffer, since there is nothing
            // to replay.
            return messageSequence == 0;
        }
        @Override
        public void recover(int against, Consumer<Message> consumer) {
            // Do nothing
        }
        @Override
        public void clear() {
            // Do nothing
        }
        @Override
        public boolean markTime(long time) {
            // markTime and flush report false because nothing is ever held here.
            return false;
        }
        @Override
        public boolean flush(long time) {
            return false;
        }
        @Override
        public int size() {
            return 0;
        }
    };

    /**
     * Adds the specified {@code Message} to the end
     *
     * @param message
     *            the non-null {@code Message}
     */
    void put(Message message);

    /**
     * Determines if the sequence can be recovered from.
     *
     * @param expected The expected sequence to test
     * @return true if the buffer contains messages it can recover sequence from
     */
    boolean canRecover(int expected);

    /**
     * Recovers the {@code Message}s for {@code Message} sequence greater than, or equal to, {@code from}.
     *
     * @param from recover from this sequence (inclusive)
     * @param callbackTakesOwnership receives each recovered message
     */
    void recover(int from, Consumer<Message> callbackTakesOwnership);

    void clear();

    boolean markTime(long nowMs);

    boolean flush(long nowMs);

    /**
     * @return how many messages are in the recovery buffer
     */
    int size();
}
