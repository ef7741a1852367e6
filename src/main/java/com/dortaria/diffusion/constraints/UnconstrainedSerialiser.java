/*
 * Serialises the stateless Unconstrained constraint as no bytes at all: writing emits nothing, and
 * reading consumes nothing and returns the shared single instance.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link Unconstrained}.
 */
@Immutable
final class UnconstrainedSerialiser extends AbstractSerialiser<Unconstrained> {

    @Override
    protected Unconstrained readUnchecked(final InputStream in) {
        return Unconstrained.get();
    }

    @Override
    public void write(final OutputStream out, final Unconstrained value) {
    }
}
