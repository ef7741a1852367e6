package com.dortaria.diffusion.command.commands.management;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse.JmxResultWrapper;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.types.ErrorReasonSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Command serialiser for server MBean data (protocol 20 specific).  Protocol 20
 * read and write {@link JmxFetchResponse} objects, these will consist of
 * a map of server name to {@link JmxResultWrapper}
 *
 * @see JmxFetchResponse
 */
@Immutable
@CommandSerialiser(spec = "protocol20-jmx-fetch-response",
                   valueType = JmxFetchResponse.class)
public final class Protocol20JmxFetchResponseSerialiser extends
    AbstractSerialiser<JmxFetchResponse> {

  private final ErrorReasonSerialiser errorReasonSerialiser;

  /**
   * Public constructor.
   *
   * @param errorReasonSerialiser - serialiser for error reason objects
   */
  public Protocol20JmxFetchResponseSerialiser(ErrorReasonSerialiser errorReasonSerialiser) {
    this.errorReasonSerialiser = errorReasonSerialiser;
  }

  @Override
  protected JmxFetchResponse readUnchecked(InputStream in)
      throws IOException {
    Map<String, JmxResultWrapper> clusterJmxResponses =
        readMap(in,
                EncodedDataCodec::readString,
                this::readResultWrapper);

    return new JmxFetchResponse(clusterJmxResponses);
  }


  /**
   * Read a <b>JmxResultWrapper</b>
   *
   * @param in - stream to read from
   * @return the wrapped object
   */
  protected JmxResultWrapper readResultWrapper(InputStream in) throws IOException {
    // One type byte precedes each value: 0 means data bytes, and any other value means an error
    // reason.
    byte type = EncodedDataCodec.readByte(in);

    switch (type) {
      case 0:
        return new JmxResultWrapper(IBytes.toIBytes(EncodedDataCodec.readByteArray(in)));
      // Every non-zero tag is read as an error, even values other than the 1 that
      // writeResultWrapper emits.
      default:
        return new JmxResultWrapper(this.errorReasonSerialiser.read(in));
    }
  }

  @Override
  public void write(OutputStream out, JmxFetchResponse value) throws IOException {
    // The map is written as server name keys with a tagged result wrapper for each value,
    // mirroring readUnchecked.
    writeMap(out, EncodedDataCodec::writeString, this::writeResultWrapper, value.getMap());
  }


  /**
   * Write a <b>JmxResultWrapper</b>
   *
   * @param out - stream to write to
   * @param resultWrapper - the wrapped object to write
   */
  protected void writeResultWrapper(OutputStream out, JmxResultWrapper resultWrapper) throws IOException {
    if (resultWrapper.hasResult()) {
      //bytes is 0
      EncodedDataCodec.writeByte(out, (byte) 0);
      EncodedDataCodec.writeByteArray(out, IBytes.toByteArray(resultWrapper.getBytes()));
    } else {
      // The tag 1 written here marks an error, and it is followed by the serialised error reason.
      EncodedDataCodec.writeByte(out, (byte) 1);
      this.errorReasonSerialiser.write(out, resultWrapper.getErrorReason());
    }
  }

}
