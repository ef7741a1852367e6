/*
 * Holds a topic type and its properties, normalised for that type so that equivalent settings
 * compare equal. Each type has a table of normalisers keyed by property name. A property is left
 * out of the stored map when its key has no entry in the type's table or when its value equals
 * that type's default. The constructors and withProperties pass a whole map through
 * filterProperties, while withProperty normalises one entry through filterProperty. The with and
 * without methods return a new instance, or this one when nothing changes.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.collections.ImmutableSet;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.jcip.annotations.Immutable;

/**
 * Implementation of topic specification.
 */
@Immutable
public class TopicSpecificationImpl implements TopicSpecification {

    /**
     * Topic property for specifying the creator.
     */
    public static final String CREATOR = "_CREATOR";

    /**
     * Topic property for specifying the topic view.
     */
    public static final String VIEW = "_VIEW";

    /**
     * The {@link TopicSpecification} keys that are supported.
     */
    private static final ImmutableSet<String> SUPPORTED_KEYS =
        ImmutableSet.of(
            "COMPRESSION",
            "CONFLATION",
            CREATOR,
            "DONT_RETAIN_VALUE",
            "OWNER",
            "PERSISTENT",
            "PRIORITY",
            "PUBLISH_VALUES_ONLY",
            "REMOVAL",
            "SCHEMA",
            "TIDY_ON_UNSUBSCRIBE",
            "TIME_SERIES_EVENT_VALUE_TYPE",
            "TIME_SERIES_SUBSCRIPTION_RANGE",
            "TIME_SERIES_RETAINED_RANGE",
            "VALIDATE_VALUES",
            VIEW
        );

    /**
     * The {@link TopicSpecification} which has type
     * {@link TopicType#UNKNOWN_TOPIC_TYPE}.
     */
    public static final TopicSpecification UNKNOWN_TOPIC_TYPE_SPECIFICATION = new TopicSpecificationImpl(
        TopicType.UNKNOWN_TOPIC_TYPE
    );

    /**
     * Built once in the static block below, and read-only after that. It must hold an entry for
     * every TopicType, because filterProperty dereferences the table it is given.
     */
    private static final EnumMap<TopicType, Map<String, Normaliser>> NORMALIZERS =
        new EnumMap<TopicType, Map<String, Normaliser>>(TopicType.class);

    static  {

        final Map<String, Normaliser> standardNormalisers = new HashMap<String, Normaliser>();
        standardNormalisers.put("COMPRESSION", normaliseLowerCaseWithDefault("low"));
        standardNormalisers.put("CONFLATION", normaliseLowerCaseWithDefault("conflate"));
        // A null result from a normaliser means the value is at its default, so the property is
        // not stored.
        standardNormalisers.put("DONT_RETAIN_VALUE", TopicSpecificationImpl::normaliseBooleanDefaultFalse);
        standardNormalisers.put("PERSISTENT", v -> normaliseBooleanDefaultTrue(v));
        standardNormalisers.put("PUBLISH_VALUES_ONLY", TopicSpecificationImpl::normaliseBooleanDefaultFalse);
        standardNormalisers.put("TIDY_ON_UNSUBSCRIBE", TopicSpecificationImpl::normaliseBooleanDefaultFalse);
        standardNormalisers.put("TIME_SERIES_EVENT_VALUE_TYPE", String::toLowerCase);
        standardNormalisers.put("TIME_SERIES_RETAINED_RANGE", String::toLowerCase);
        standardNormalisers.put("TIME_SERIES_SUBSCRIPTION_RANGE", String::toLowerCase);
        standardNormalisers.put("VALIDATE_VALUES", TopicSpecificationImpl::normaliseBooleanDefaultFalse);

        // These types accept every supported key except SCHEMA and the three time series keys.
        // Keys that have no standard normaliser are kept verbatim.
        final Map<String, Normaliser> stringBinaryJson = normalisersWithout(
            standardNormalisers,
            "SCHEMA",
            "TIME_SERIES_EVENT_VALUE_TYPE",
            "TIME_SERIES_RETAINED_RANGE",
            "TIME_SERIES_SUBSCRIPTION_RANGE"
            );
        // One map instance is shared by the three types, so changing it would change all three.
        NORMALIZERS.put(TopicType.STRING, stringBinaryJson);
        NORMALIZERS.put(TopicType.JSON, stringBinaryJson);
        NORMALIZERS.put(TopicType.BINARY, stringBinaryJson);

        final Map<String, Normaliser> numbers = normalisersWithout(
            standardNormalisers,
            "COMPRESSION",
            "PUBLISH_VALUES_ONLY",
            "SCHEMA",
            "TIME_SERIES_EVENT_VALUE_TYPE",
            "TIME_SERIES_RETAINED_RANGE",
            "TIME_SERIES_SUBSCRIPTION_RANGE"
            );
        NORMALIZERS.put(TopicType.DOUBLE, numbers);
        NORMALIZERS.put(TopicType.INT64, numbers);

        NORMALIZERS.put(
            TopicType.RECORD_V2,
            normalisersWithout(
                standardNormalisers,
                "TIME_SERIES_EVENT_VALUE_TYPE",
                "TIME_SERIES_RETAINED_RANGE",
                "TIME_SERIES_SUBSCRIPTION_RANGE"
                )
        );

        // For time series topics, DONT_RETAIN_VALUE and SCHEMA are dropped. CONFLATION is re-added
        // with "off" as its default in place of "conflate".
        final Map<String, Normaliser> timeSeries = normalisersWithout(
            standardNormalisers,
            "CONFLATION",
            "DONT_RETAIN_VALUE",
            "SCHEMA"
            );
        timeSeries.put("CONFLATION", normaliseLowerCaseWithDefault("off"));
        NORMALIZERS.put(TopicType.TIME_SERIES, timeSeries);

        // Routing topics keep eight of the sixteen supported keys: COMPRESSION, CONFLATION,
        // CREATOR, OWNER, PERSISTENT, PRIORITY, REMOVAL and TIDY_ON_UNSUBSCRIBE.
        NORMALIZERS.put(
            TopicType.ROUTING,
            normalisersWithout(
                standardNormalisers,
                "DONT_RETAIN_VALUE",
                "PUBLISH_VALUES_ONLY",
                "SCHEMA",
                "TIME_SERIES_EVENT_VALUE_TYPE",
                "TIME_SERIES_RETAINED_RANGE",
                "TIME_SERIES_SUBSCRIPTION_RANGE",
                "VALIDATE_VALUES",
                VIEW
                )
        );

        // An empty table means every property of an unknown type is discarded.
        NORMALIZERS.put(TopicType.UNKNOWN_TOPIC_TYPE, Collections.<String, Normaliser>emptyMap());

        // This check only runs when assertions are enabled. If a new TopicType has no entry, any
        // non-empty property map for it fails with a NullPointerException.
        assert NORMALIZERS.size() == TopicType.values().length;
    }

    /**
     * Returns a new mutable map with one normaliser for each supported key not named in without.
     * The caller may then add or replace entries, as the time series setup does.
     */
    private static Map<String, Normaliser> normalisersWithout(
        Map<String, Normaliser> standardNormalisers,
        String... without) {

        Map<String, Normaliser> result = new HashMap<>();
        for (String k : SUPPORTED_KEYS.without(ImmutableSet.of(without)::contains)) {
            final Normaliser n = standardNormalisers.get(k);
            // CREATOR, OWNER, PRIORITY, REMOVAL, SCHEMA and VIEW have no standard normaliser, so
            // they get the identity function and their values are stored unchanged.
            result.put(k, n != null ? n : x -> x);
        }

        return result;
    }

    /**
     * Maps a raw value to its stored form, or to null when the property should be omitted.
     */
    private static interface Normaliser extends Function<String, String> {
    }

    private final TopicType theType;
    private final Map<String, String> theProperties;

    /**
     * Constructor.
     *
     * @param type
     *            the topic type
     * @param properties
     *            the properties
     */
    public TopicSpecificationImpl(TopicType type, Map<String, String> properties) {
        // Filters first, then hands the result to the private constructor, which stores it without
        // checking.
        this(filterProperties(type, properties), type);
    }

    /**
     * Constructor.
     *
     * @param type
     *            the topic type.
     */
    public TopicSpecificationImpl(TopicType type) {
        this(Collections.<String, String>emptyMap(), type);
    }

    /**
     * Constructor.
     *
     * @param filteredProperties
     *            the properties.
     * @param type
     *            the topic type.
     */
    private TopicSpecificationImpl(Map<String, String> filteredProperties, TopicType type) {
        // The map is stored as given, not copied, so callers must pass a map that nothing else
        // changes.
        theProperties = filteredProperties;
        theType = type;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final TopicType getType() {
        return theType;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final Map<String, String> getProperties() {
        return theProperties;
    }

    @Override
    public final TopicSpecification withProperty(String key, String value) {
        // The key must be supported, or an IllegalArgumentException is thrown, and the value must
        // be non-null. A null result means the value is the default or the key does not apply to
        // this type. For example, withProperty("PERSISTENT", "true") on a STRING topic removes any
        // stored PERSISTENT entry instead of adding one.
        final String filtered = filterProperty(NORMALIZERS.get(theType), checkKey(key),
            Objects.requireNonNull(value, "value is null"));
        if (filtered == null) {
            return withoutProperties(key);
        } else {
            final Map<String, String> newProperties = new HashMap<>(theProperties);
            newProperties.put(key, filtered);
            return new TopicSpecificationImpl(
                Collections.unmodifiableMap(newProperties),
                theType);
        }
    }

    @Override
    public final TopicSpecification withProperties(Map<String, String> properties) {
        // All keys and values are checked before anything is merged, so one bad entry fails the
        // whole call with no partial result.
        for (Map.Entry<String, String> entry : Objects.requireNonNull(properties, "properties is null").entrySet()) {
            final String key = checkKey(entry.getKey());
            Objects.requireNonNull(entry.getValue(), "value of property " + key + " is null");
        }

        final Map<String, String> newProperties = new HashMap<>(theProperties);
        newProperties.putAll(properties);
        // The public constructor normalises the merged map again. New values get their defaults
        // dropped, and keys that do not apply to the type are discarded silently.
        return new TopicSpecificationImpl(theType, newProperties);
    }

    @Override
    public final TopicSpecification withoutProperties(String... propertyNames) {
        final Map<String, String> properties = theProperties;
        // When none of the names are present, this returns this instance without copying. On the
        // first match it copies the map once and removes every listed name.
        for (String p : propertyNames) {
            if (properties.containsKey(p)) {
                final Map<String, String> newProperties = new HashMap<>(properties);
                for (String propertyName : propertyNames) {
                    newProperties.remove(propertyName);
                }

                return new TopicSpecificationImpl(newProperties, theType);
            }
        }

        return this;
    }

    @SuppressWarnings("deprecation")
    private static String checkKey(String key) {
        // Only names in SUPPORTED_KEYS are accepted; a null key throws a NullPointerException.
        if (!SUPPORTED_KEYS.contains(Objects.requireNonNull(key, "property key is null"))) {
            throw new IllegalArgumentException("invalid key '" + key + '\'');
        }
        return key;
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // This uses the same two fields that equals compares, so equal instances of this class
        // hash the same.
        result = (prime * result) + theProperties.hashCode();
        result = (prime * result) + theType.hashCode();
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof TopicSpecification)) {
            return false;
        }

        final TopicSpecification other = (TopicSpecification) obj;

        // Any TopicSpecification implementation can be equal to this one if its type and property
        // map match.
        return theType == other.getType()
            && theProperties.equals(other.getProperties());
    }

    @Override
    public final String toString() {
        return "TopicSpecification [Type=" + theType + ", Properties=" + theProperties + ']';
    }

    private static Map<String, String> filterProperties(TopicType type, Map<String, String> properties) {
        // An empty input returns the shared empty map without looking up the type's normalisers.
        if (properties.isEmpty()) {
            return Collections.<String, String>emptyMap();
        }

        final Map<String, Normaliser> normalisers = NORMALIZERS.get(type);
        final Map<String, String> newProperties = new HashMap<>(properties.size());
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            final String key = entry.getKey();
            // Unlike withProperty, this drops an unsupported or non-applicable key silently
            // instead of throwing. Example for STRING with {PERSISTENT=TRUE, CONFLATION=Off,
            // SCHEMA=x}: PERSISTENT is the default and is dropped, CONFLATION becomes "off", and
            // SCHEMA has no normaliser for STRING. The result is {CONFLATION=off}.
            final String newValue = filterProperty(normalisers, key, entry.getValue());
            if (newValue != null) {
                newProperties.put(key, newValue);
            }
        }

        // When everything is filtered out, the shared empty map is returned, so the result equals
        // a specification built from the type alone.
        return newProperties.isEmpty()
            ? Collections.<String, String>emptyMap()
            : Collections.unmodifiableMap(newProperties);
    }

    private static String filterProperty(Map<String, Normaliser> normalisers, String key, String value) {
        final Normaliser normaliser = normalisers.get(key);
        // A null result covers both a key with no normaliser for the type and a value the
        // normaliser treats as the default.
        return normaliser != null ? normaliser.apply(value) : null;
    }

    private static String normaliseBooleanDefaultTrue(String value) {
        // Boolean.valueOf is true only for "true" in any letter case. Any other text, such as
        // "yes", is stored as "false".
        return Boolean.valueOf(value) ? null : "false";
    }

    private static String normaliseBooleanDefaultFalse(String value) {
        // "TRUE" is stored as "true", while "false", "no" or any other text is at the default and
        // dropped.
        return Boolean.valueOf(value) ? "true" : null;
    }

    private static Normaliser normaliseLowerCaseWithDefault(String defaultValue) {
        // With the default "low", "LOW" gives null and is dropped, while "High" is stored as
        // "high".
        return v -> defaultValue.equalsIgnoreCase(v) ? null : v.toLowerCase();
    }
}
