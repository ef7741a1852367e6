package com.dortaria.diffusion.command.commands.control.client;

/**
 * Enum to represent the possible response when adding a new licence.
 *
 */
public enum ReplaceLicenceResponse {

    /**
     * Licence file valid, replacement successful.
     */
    LICENCE_REPLACEMEMT_SUCCESS,

    /**
     * Licence file not valid for the current server version.
     */
    LICENCE_INVALID_FOR_VERSION,

    /**
     * Unable to look up address of something loaded from licence.
     */
    LICENCE_UNABLE_TO_LOOK_UP_ADDRESS,

    /**
     * Licence file out of date.
     */
    LICENCE_EXPIRED,

    /**
     * Unknown error replacing licence file
     */
    UNKNOWN_ERROR,

    /**
     * File date not valid
     */
    FILE_DATE_INVALID,

    /**
     * Licence file invalid
     */
    LICENCE_FILE_INVALID,

    /**
     * Licence is not valid for this IP address
     */
    LICENCE_NOT_LICENSED_FOR_IP_ADDRESS,

    /**
     * Licence is not valid for this MAC address.
     */
    LICENCE_NOT_LICENSED_FOR_MAC_ADDRESS,

    /**
     * Server not operating in the correct Feature Set
     */
    INCOMPATIBLE_FEATURE_SET,

    /**
     * Licence file not found
     */
    LICENCE_FILE_MISSING;
}
