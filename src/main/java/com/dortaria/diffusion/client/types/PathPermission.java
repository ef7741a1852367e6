package com.dortaria.diffusion.client.types;

/**
 * An enumeration of permissions give access to particular
 * paths (on Topics, Message Handlers, Sessions, Time Series)
 * 
 *
 */
public enum PathPermission implements Permission {

    /** Permission to select a Topic */
    SELECT_TOPIC,

    /** Permission to read a Topic and receive updates */
    READ_TOPIC,

    /** Permission to update a Topic */
    UPDATE_TOPIC,

    /** Permission to modify a Topic */
    MODIFY_TOPIC,

    /** Permission to send unicast messages to message handlers */
    SEND_TO_MESSAGE_HANDLER,

    /** Permission to send unicast messages to sessions */
    SEND_TO_SESSION,

    /**
     * Permission to query the obsolete portion of the time series Topic.
     */
    QUERY_OBSOLETE_TIME_SERIES_EVENTS,

    /**
     * Permission to edit the events of a time series Topic.
     */
    EDIT_TIME_SERIES_EVENTS,

    /**
     * Permission to edit events of a time series Topic if the events pass an
     * edit restriction that the event is authored by the session that
     * attempts to edit the event.
     */
    EDIT_OWN_TIME_SERIES_EVENTS,

    /** Permission to acquire a lock */
    ACQUIRE_LOCK,

    /**
     * Last constant with no description. Every constant here appears with the same name in the
     * deprecated TopicPermission, except that one is named UNKNOWN_TOPIC_PERMISSION; keep the two
     * enums aligned when adding permissions.
     */
    UNKNOWN_PATH_PERMISSION;
}
