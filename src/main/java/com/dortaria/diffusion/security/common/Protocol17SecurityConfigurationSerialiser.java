/*
 * Security configuration serialiser that reuses the shared three-field layout and changes only the
 * role encoding it passes to the superclass.
 */
package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import net.jcip.annotations.Immutable;

/**
 * {@link SecurityControl.SecurityConfiguration} serialiser for protocol version 17.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol17-security-configuration",
    valueType = SecurityControl.SecurityConfiguration.class)
public final class Protocol17SecurityConfigurationSerialiser extends AbstractSecurityConfigurationSerialiser {

    /**
     * Constructor.
     */
    public Protocol17SecurityConfigurationSerialiser() {
        // Uses the protocol 17 role encoding, so data written here must be read back by a
        // serialiser that uses the same role encoding.
        super(RoleSerialiser.createProtocol17RoleSerialiser());
    }
}
