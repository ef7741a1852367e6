/*
 * Encodes NoTopic as nothing at all. write emits no bytes and readUnchecked consumes none,
 * returning the shared singleton, so reading back always yields the same instance that was
 * written.
 */
package com.dortaria.diffusion.constraints;

import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * {@link InternalSerialiser} implementation for {@link NoTopic}.
 *
 */
@Immutable
final class NoTopicSerialiser extends AbstractSerialiser<NoTopic> {

    @Override
    protected NoTopic readUnchecked(InputStream in) {
        return NoTopic.get();
    }

    @Override
    public void write(OutputStream out, NoTopic data) {
        // no impl
    }

}
