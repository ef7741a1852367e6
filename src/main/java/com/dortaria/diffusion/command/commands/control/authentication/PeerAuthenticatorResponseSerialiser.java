/*
 * Encodes a PeerAuthenticatorResponse as a one-byte flag, followed, when the flag is 1, by the
 * wrapped AuthenticatorResponse in its own encoding. Flag 0 stands for failure and has nothing
 * after it. Decoding rejects any other flag with an IOException.
 */
package com.dortaria.diffusion.command.commands.control.authentication;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The serialiser for PeerAuthenticatorResponses.
 */
@CommandSerialiser(
    spec = "peer-authenticator-response",
    valueType = PeerAuthenticatorResponse.class
)
public final class PeerAuthenticatorResponseSerialiser extends AbstractSerialiser<PeerAuthenticatorResponse> {

    private final AuthenticatorResponseSerialiser theResponseSerialiser;
    
    /**
     * Constructor.
     * 
     * @param responseSerialiser the response Serialiser to be used to handle the AuthenticatorResponse
     */
    public PeerAuthenticatorResponseSerialiser(AuthenticatorResponseSerialiser responseSerialiser) {
        theResponseSerialiser = responseSerialiser;
    }
    
    @Override
    public void write(OutputStream out, PeerAuthenticatorResponse response) throws IOException {

        // equals compares the wrapped responses, so any instance wrapping null, not just the FAIL
        // constant, is written as the single byte 0. For example, ABSTAIN is written as bytes 1
        // then 1, and DENY as 1 then 0.
        if (response.equals(PeerAuthenticatorResponse.FAIL)) {
            EncodedDataCodec.writeByte(out, (byte)0);
        } else {
            EncodedDataCodec.writeByte(out, (byte)1);
            theResponseSerialiser.write(out, response.getResponse());
        }
    }

    @Override
    protected PeerAuthenticatorResponse readUnchecked(InputStream in) throws IOException {
        
        byte option = EncodedDataCodec.readByte(in);
        
        if (option == 1) {
            return new PeerAuthenticatorResponse(theResponseSerialiser.read(in));
        } else if (option == 0) {
            return PeerAuthenticatorResponse.FAIL;
        }
        throw new IOException("Invalid option byte " + option);
    }
}
