package com.dortaria.diffusion.command.sender;

import com.dortaria.diffusion.exceptions.DiffusionRuntimeException;

/**
 * Thrown for an unknown service.
 */
public final class UnsupportedServiceRequestException extends DiffusionRuntimeException {
}
