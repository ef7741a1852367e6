/*
 * Encodes a range query request as its topic path string followed by the parameters in the form
 * produced by the supplied parameters serialiser, and decodes it in the same order.
 */
package com.dortaria.diffusion.timeseries.query;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A {@link Serialiser} for the {@link RangeQueryRequest} object.
 *
 */
@Immutable
@CommandSerialiser(spec = "range-query-request", valueType = RangeQueryRequest.class)
public class RangeQueryRequestSerialiser extends AbstractSerialiser<RangeQueryRequest> {
  /**
   * Range query parameters serialiser.
   */
  private final RangeQueryParametersSerialiser parametersSerialiser;

  /**
   * Constructor.
   * 
   * @param parametersSerialiser range query parameters serialiser 
   */
  public RangeQueryRequestSerialiser(RangeQueryParametersSerialiser parametersSerialiser) {
    // This is the only state the class holds, so one instance can encode and decode any number of
    // requests.
    this.parametersSerialiser = parametersSerialiser;
  }

  @Override
  public void write(OutputStream out, RangeQueryRequest value)
      throws IOException {
    EncodedDataCodec.writeString(out, value.getTopicPath());
    parametersSerialiser.write(out, value.getParameters());
  }

  @Override
  protected RangeQueryRequest readUnchecked(InputStream in) throws IOException {
    String topicPath = EncodedDataCodec.readString(in);
    // The path must be read first, because write emits it before the parameters and nothing else
    // marks where the parameters begin.
    RangeQueryParameters parameters = parametersSerialiser.read(in);
    return new RangeQueryRequest(topicPath, parameters);
  }
}
