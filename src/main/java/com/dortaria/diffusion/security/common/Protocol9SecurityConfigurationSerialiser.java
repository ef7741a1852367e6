package com.dortaria.diffusion.security.common;

import com.dortaria.diffusion.client.features.control.clients.SecurityControl;
import com.dortaria.diffusion.command.annotations.CommandSerialiser;

import net.jcip.annotations.Immutable;

/**
 * {@link SecurityControl.SecurityConfiguration} serialiser for protocol versions 9 to 13.
 */
@Immutable
@CommandSerialiser(
    spec = "protocol9-security-configuration",
    valueType = SecurityControl.SecurityConfiguration.class)
public final class Protocol9SecurityConfigurationSerialiser extends AbstractSecurityConfigurationSerialiser {

    /**
     * Constructor.
     */
    public Protocol9SecurityConfigurationSerialiser() {
        // No earlier role format is defined, so these versions use the protocol 14 one.
        super(RoleSerialiser.createProtocol14RoleSerialiser());
    }
}
