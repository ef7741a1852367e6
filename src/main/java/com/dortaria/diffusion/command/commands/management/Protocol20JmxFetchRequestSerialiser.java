/*
 * Encodes and decodes a JMX fetch request for protocol 20 as the list of object names followed by
 * a single boolean cluster flag.
 */
package com.dortaria.diffusion.command.commands.management;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Command serialiser for server JMX monitoring request (protocol 20 specific).
 * Protocol 20 also carries the cluster-wide JMX boolean after the object
 * names.
 */
@Immutable
@CommandSerialiser(spec="protocol20-jmx-fetch-request", valueType=JmxFetchRequest.class)
public final class Protocol20JmxFetchRequestSerialiser extends AbstractSerialiser<JmxFetchRequest> {


  @Override
  protected JmxFetchRequest readUnchecked(InputStream in) throws IOException {
    List<String> objectNames = readStrings(in);
    // Unlike protocol 17, which always yields false, the cluster flag here is read from the stream
    // after the names.
    boolean clustered = EncodedDataCodec.readBoolean(in);
    return new JmxFetchRequest(objectNames, clustered);
  }

  @Override
  public void write(OutputStream out, JmxFetchRequest value) throws IOException {
    writeStrings(out, value.getObjectNames());
    // Written last, mirroring readUnchecked, which expects the flag after the names.
    EncodedDataCodec.writeBoolean(out, value.isClustered());

  }

}
