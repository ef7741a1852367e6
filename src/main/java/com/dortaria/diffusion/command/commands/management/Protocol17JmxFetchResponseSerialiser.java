package com.dortaria.diffusion.command.commands.management;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Command serialiser for server MBean data (protocol 17 specific).  Protocol 17
 * only carries a single result.  When reading, this class stores the
 * <code>bytes</code> in the <code>JmxFetchResponse</code> object under the
 * server name "UNKNOWN".  When writing, the response must hold exactly one
 * successful result.
 *
 * @see JmxFetchResponse
 */
@Immutable
@CommandSerialiser(spec="protocol17-jmx-fetch-response", valueType=JmxFetchResponse.class)
public final class Protocol17JmxFetchResponseSerialiser extends AbstractSerialiser<JmxFetchResponse> {


  @Override
  protected JmxFetchResponse readUnchecked(InputStream in) throws IOException {
    JmxFetchResponse response = new JmxFetchResponse();
    // The wire format holds no server name, so the single result is stored under the fixed key
    // "UNKNOWN".
    response.put("UNKNOWN", IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));

    return response;
  }

  @Override
  public void write(OutputStream out, JmxFetchResponse value) throws IOException {
    // This throws IllegalStateException unless exactly one result is present, and
    // ErrorReasonException if that result is an error. Errors therefore cannot be written in this
    // protocol.
    IBytes singleResult = value.getUniqueValue();
    EncodedDataCodec.writeByteArray(out, IBytes.toByteArray(singleResult));
  }

}
