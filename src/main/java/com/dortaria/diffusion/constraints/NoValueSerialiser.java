/*
 * Encodes NoValue as zero bytes. readUnchecked reads nothing from the stream and returns the
 * shared singleton, so a round trip gives back the identical instance.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link InternalSerialiser} implementation for {@link NoValue}.
 *
 */
@Immutable
final class NoValueSerialiser extends AbstractSerialiser<NoValue> {

    @Override
    protected NoValue readUnchecked(InputStream in) {
        return NoValue.get();
    }

    @Override
    public void write(OutputStream out, NoValue data) {
        // nothing
    }

}
