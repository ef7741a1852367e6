/*
 * Checks that constraints built by the update constraints factory serialise to exact bytes and
 * read back equal. Conflicting combinations and invalid arguments must throw
 * IllegalArgumentException, and malformed bytes must throw IOException when read. SERIALISER is
 * the one the serialisers provider supplies for the library's data types, and lock builds a
 * minimal SessionLock whose name and sequence feed the locked constraints. assertWritten checks
 * each constraint in both directions.
 */
package com.dortaria.diffusion.constraints;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.client.Diffusion;
import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.session.Session;
import com.dortaria.diffusion.command.serialisers.CommandSerialisersProvider;
import com.dortaria.diffusion.io.serialisation.Serialiser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * Update constraints built by {@link Diffusion#updateConstraints()} and written by the serialiser
 * that the library's serialisation context holds for them.
 */
class UpdateConstraintsTest {

    private static final UpdateConstraint.Factory CONSTRAINTS = Diffusion.updateConstraints();

    /**
     * Taking the serialiser from the provider's context means the tests check the same instance
     * the library looks up.
     */
    private static final Serialiser<UpdateConstraint> SERIALISER =
        new CommandSerialisersProvider().provide(Diffusion.dataTypes()).getInstance(UpdateConstraintSerialiser.class);

    /**
     * Tests use only the name and sequence; isOwned always answers true, and scope and unlock
     * return null.
     */
    private static Session.SessionLock lock(String name, long sequence) {
        return new Session.SessionLock() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public long getSequence() {
                return sequence;
            }

            @Override
            public boolean isOwned() {
                return true;
            }

            @Override
            public Session.SessionLockScope getScope() {
                return null;
            }

            @Override
            public CompletableFuture<Boolean> unlock() {
                return null;
            }
        };
    }

    private static byte[] write(UpdateConstraint constraint) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        SERIALISER.write(out, constraint);
        return out.toByteArray();
    }

    /**
     * Takes ints so that bytes above 127 can be written as literals such as 0xF3; the cast keeps
     * the low eight bits.
     */
    private static UpdateConstraint read(int... bytes) throws IOException {
        final byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) bytes[i];
        }
        return SERIALISER.read(new ByteArrayInputStream(b));
    }

    /**
     * Bytes must match exactly, and reading the expected bytes must give a constraint equal to the
     * original; the message supplier builds its string only when the check fails.
     */
    private static void assertWritten(UpdateConstraint constraint, int... expected) throws IOException {
        final byte[] bytes = write(constraint);
        final byte[] e = new byte[expected.length];
        for (int i = 0; i < e.length; i++) {
            e[i] = (byte) expected[i];
        }
        assertArrayEquals(e, bytes, constraint::toString);
        assertEquals(constraint, read(expected));
    }

    @Test
    void constraintsAreBuiltAndWritten() throws IOException {
        assertWritten(CONSTRAINTS.noValue(), 3);
        assertWritten(CONSTRAINTS.noTopic(), 5);
        assertWritten(CONSTRAINTS.value("hi"), 2, 3, 0x62, 'h', 'i');
        assertWritten(CONSTRAINTS.value(-500L), 2, 3, 0x39, 0x01, 0xF3);
        assertWritten(CONSTRAINTS.locked(lock("L", 300)), 4, 1, 'L', 0xAC, 0x02);
        // The chain puts and then removes the same pointer, so the expected bytes fix how the
        // serialiser writes that sequence.
        assertWritten(
            CONSTRAINTS.jsonValue().with("/a", Long.class, 1L).with("/b", String.class, "x").without("/b"),
            6, 1, 2, '/', 'a', 1, 0x01, 1, 2, '/', 'b');
        // Nested and calls are compared as written bytes, and reading them back must give a
        // combined constraint equal to the one built.
        assertWritten(
            CONSTRAINTS.locked(lock("L", 1)).and(CONSTRAINTS.noValue().and(CONSTRAINTS.locked(lock("M", 2)))),
            1, 3, 4, 1, 'L', 1, 3, 4, 1, 'M', 2);
    }

    @Test
    void conflictingOrInvalidConstraintsAreRejected() {
        final UpdateConstraint value = CONSTRAINTS.value("x");
        // A value constraint and noTopic cannot be combined, so and throws instead of building a
        // constraint.
        assertThrows(IllegalArgumentException.class, () -> value.and(CONSTRAINTS.noTopic()));
        assertThrows(IllegalArgumentException.class,
            () -> CONSTRAINTS.locked(lock("L", 1)).and(CONSTRAINTS.noValue()).and(CONSTRAINTS.jsonValue()));
        // Values with no supported type, Integer where Long is accepted above, and pointers
        // without a leading slash are all rejected when the constraint is built.
        assertThrows(IllegalArgumentException.class, () -> CONSTRAINTS.value(new Object()));
        assertThrows(IllegalArgumentException.class, () -> CONSTRAINTS.jsonValue().with("/a", Integer.class, 1));
        assertThrows(IllegalArgumentException.class, () -> CONSTRAINTS.jsonValue().with("a", String.class, "x"));
        assertThrows(IllegalArgumentException.class, () -> CONSTRAINTS.jsonValue().without("a"));
    }

    @Test
    void malformedConstraintBytesAreRejected() {
        // Each of these byte sequences must fail to read with IOException rather than give a
        // constraint.
        assertThrows(IOException.class, () -> read(9));
        assertThrows(IOException.class, () -> read(4, 5, 'L'));
        assertThrows(IOException.class, () -> read(1, 2, 3));
    }
}
