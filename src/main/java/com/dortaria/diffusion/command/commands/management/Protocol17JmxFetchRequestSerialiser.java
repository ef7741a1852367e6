package com.dortaria.diffusion.command.commands.management;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Command serialiser for server JMX monitoring request (protocol 17 specific).
 * Protocol 17 does not support the cluster-wide JMX boolean.  This class sets
 * it to false
 */
@Immutable
@CommandSerialiser(spec="protocol17-jmx-fetch-request", valueType=JmxFetchRequest.class)
public final class Protocol17JmxFetchRequestSerialiser extends AbstractSerialiser<JmxFetchRequest> {


  @Override
  protected JmxFetchRequest readUnchecked(InputStream in) throws IOException {
    List<String> objectNames = readStrings(in);

    // The protocol 17 wire format has no clustered flag, so reading always yields a non-clustered
    // request.
    return new JmxFetchRequest(objectNames, false);
  }

  @Override
  public void write(OutputStream out, JmxFetchRequest value) throws IOException {
    // The clustered flag is dropped on write, so a clustered request is sent as a non-clustered
    // one.
    writeStrings(out, value.getObjectNames());

  }

}
