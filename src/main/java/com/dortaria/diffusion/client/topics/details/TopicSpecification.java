package com.dortaria.diffusion.client.topics.details;

import java.util.Map;

/**
 * A {@link TopicSpecification} is used to set the values of one or more
 * configurable property of a topic. Topic specifications are immutable.
 * <P>
 * A topic specification may be specified when adding or setting a topic.
 * <P>
 * Note: Where a property is assigned a value by a topic specification, and<br>
 * 1) where the operation is an add, that value will persist for the lifetime of
 * the topic, and cannot be changed afterwards<br>
 * or<br>
 * 2) where the operation is a set, that value will persist for all updates to
 * that topic, until the property value is explicitly reset by another set
 * operation.
 *
 */
@SuppressWarnings("PMD.TooManyFields")
public interface TopicSpecification {

    /**
     * Publish values only.
     * <p>
     * May be specified for the add operation only, and can be inherited from
     * parent topic paths.
     * <p>
     * Format:
     * <CODE><EM>TOPIC_PATH</EM>:PUBLISH_VALUES_ONLY=false</CODE>.
     */
    public static final String PUBLISH_VALUES_ONLY = "PUBLISH_VALUES_ONLY";

    /**
     * Validate values.
     * <p>
     * May be specified for add operation only.
     * <p>
     * Format: <CODE><EM>TOPIC_PATH</EM>:VALIDATE_VALUES=false</CODE>.
     */
    public static final String VALIDATE_VALUES = "VALIDATE_VALUES";

    /**
     * Tidy on unsubscribe.
     * <p>
     * May be specified for add or set operations.
     * <p>
     * Format: <CODE><EM>TOPIC_PATH</EM>:TIDY_ON_UNSUBSCRIBE=false</CODE>.
     */
    public static final String TIDY_ON_UNSUBSCRIBE = "TIDY_ON_UNSUBSCRIBE";

    /**
     * Event value type of a time series event.
     * <p>
     * May <b>not</b> be given, unless topic type is {@link TopicType#TIME_SERIES}.
     */
    public static final String TIME_SERIES_EVENT_VALUE_TYPE =
        "TIME_SERIES_EVENT_VALUE_TYPE";

    /**
     * Retained range for a time series topic.
     * <p>
     * Defaults to no retention if not specified.
     * May <b>not</b> be given unless topic type is {@link TopicType#TIME_SERIES}.
     */
    public static final String TIME_SERIES_RETAINED_RANGE =
        "TIME_SERIES_RETAINED_RANGE";

    /**
     * Subscription range for a time series topic.
     * <p>
     * Defaults to range of previous day if not specified.
     * May <b>not</b> be given unless topic type is {@link TopicType#TIME_SERIES}.
     */
    public static final String TIME_SERIES_SUBSCRIPTION_RANGE =
        "TIME_SERIES_SUBSCRIPTION_RANGE";

    /**
     * Schema to be used when validating updates.
     * <p>
     * Defaults to <em>schemaless</em> if not specified.
     * May only be given if the topic type is one of the following:<br>
     * {@link TopicType#RECORD_V2}
     */
    public static final String SCHEMA = "SCHEMA";

    /**
     * If {@code true}, value updates are published but not retained.
     * <p>
     * Only valid for the add operation, and can be inherited from parent topic paths.
     * <p>
     * Format: <code><em>TOPIC_PATH</em>:DONT_RETAIN_VALUE=true</code>
     */
    public static final String DONT_RETAIN_VALUE = "DONT_RETAIN_VALUE";

    /**
     * Is the topic and its value synchronized to secondary Diffusion instances
     * and to disk.
     *
     * <p>
     * Only valid for the add operation, and can be inherited from parent topic
     * paths.
     *<p>
     * Format: <code><em>TOPIC_PATH</em>:PERSISTENT=true</code>
     */
    public static final String PERSISTENT = "PERSISTENT";

    /**
     * The topic removal policy to be applied when the topic creator session
     * closes.
     *
     * <p>
     * Only valid for the add operation, and can be inherited from parent topic
     * paths.
     *<p>
     * Format: <code><em>TOPIC_PATH</em>:REMOVAL=when-no-subscribers</code>
     */
    public static final String REMOVAL = "REMOVAL";

    /**
     * The conflation criteria to apply to the topic.
     *
     * Format:
     * <code><em>TOPIC_PATH</em>:CONFLATION=unconflated</code>
     * <p>
     * The conflation string may be one of:<br>
     * <ul>
     * <li><code>unconflated</code>.<br>
     * The topic will not be conflated.</li>
     * <li><code>by{MVSOT}{integer key-index},[integer key-index*]</code>
     * <p>
     *  conflation by {@code MULTIPLE_VALUES_SINGLE_OWNER_TOPICS}.<br>
     * The {@code key-index} positional index (zero-based) of a key which identifies an
     * independent replacement value. Each input message's value must be a
     * sequence of text tokens separated by the default token separator
     * (';' or ','). The token corresponding to the {@code key-index} will be used as the
     * key value of the replacement value.
     * </li>
     * <li><code>by{SVSOT}</code>
     * <p>
     * conflation by {@code SINGLE_VALUES_SINGLE_OWNER_TOPICS}.<br>
     * An internal sequence identifier will be used as the key field for
     * replacement.
     * </li>
     * </ul>
     * </p>
     */
    public static final String CONFLATION = "CONFLATION";

    /**
     * The client session id of the topic owner session.
     *
     * Format: <code><em>TOPIC_PATH</em>:OWNER=session_id</code>
     */
    public static final String OWNER = "OWNER";

    /**
     * The compression setting for the topic
     *
     * Format: <code><em>TOPIC_PATH</em>:COMPRESSION=true</code>
     */
    public static final String COMPRESSION = "COMPRESSION";

    /**
     * The priority of the topic.
     *
     * Format: <code><em>TOPIC_PATH</em>:PRIORITY=normal</code>
     */
    public static final String PRIORITY = "PRIORITY";

    /**
     * Get the type of this topic specification.
     *
     * @return the topic type
     */
    public TopicType getType();

    /**
     * Get the property values of this topic specification.
     *
     * @return the properties
     */
    public Map<String, String> getProperties();

    /**
     * Get a topic specification for the same {@link #getType() type} and with
     * the {@link #getProperties() properties} of this specification, with the
     * specified property replaced by name:value.
     *
     * @param name the name of the property to replace
     * @param value the value of the replaced property
     * @return the new specification
     * @throws IllegalArgumentException if {@code name} not valid
     * for this type
     */
    public TopicSpecification withProperty(String name, String value)
        throws IllegalArgumentException;

    /**
     * Get a topic specification for the same {@link #getType() type} and with
     * all {@link #getProperties() properties} of the given map, replacing any
     * properties with those in the supplied map.
     *
     * @param properties to replace with
     * @return the new specification
     * @throws IllegalArgumentException if any key in the given map is not valid
     * for this type
     */
    public TopicSpecification withProperties(Map<String, String> properties)
        throws IllegalArgumentException;

    /**
     * Get a topic specification for the same {@link #getType() type} and with
     * the same {@link #getProperties() properties}, minus all those occurring
     * in the given list.
     * <p>
     * Note that default values may be set for those properties absent from
     * this specification. In particular any configured schema has a default
     * assigned.
     *
     * @param names names to exclude from the new specification
     * @return the reduced specification
     */
    public TopicSpecification withoutProperties(String ... names);
}
