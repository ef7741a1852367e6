package com.dortaria.diffusion.client.types;

/**
 * An enumeration of permissions which allow a client to perform administrative
 * operations.
 * 
 * 
 */

public enum GlobalPermission implements Permission {
    /** Permission to authenticate with the server. */
    AUTHENTICATE,

    /** Permission to view user sessions. */
    VIEW_SESSION,

    /** Permission to modify user sessions. */
    MODIFY_SESSION,

    /** Permission to register handlers. */
    REGISTER_HANDLER,

    /** Permission to view the server and its configuration. */
    VIEW_SERVER,

    /** Permission to control the server. */
    CONTROL_SERVER,

    /** Permission to view the security settings. */
    VIEW_SECURITY,

    /** Permission to modify the security settings. */
    MODIFY_SECURITY,

    /**
     * This constant has no description; it sits between the security and topic view permissions,
     * so inserting or moving constants around it changes the ordinals of the later ones.
     */
    UNKNOWN_GLOBAL_PERMISSION,

    /** Permission to read topic views. */
    READ_TOPIC_VIEWS,

    /** Permission to modify topic views. */
    MODIFY_TOPIC_VIEWS;
}
