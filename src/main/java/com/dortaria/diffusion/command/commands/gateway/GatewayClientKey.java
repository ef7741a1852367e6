package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.gateway.control.GatewayControl;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Key to identify a client.
 */
@Immutable
public final class GatewayClientKey implements GatewayControl.ClientKey {

    /**
     * Separator used when serialising the key to string.
     */
    public static final char SEPARATOR = '#';

    private final String theType;
    private final String theId;

    /**
     * Constructor.
     *
     * @param type Gateway Client type
     * @param id Gateway Client id
     */
    public GatewayClientKey(String type, String id) {
        theType = type;
        theId = id;
    }

    @Override
    public String getType() {
        return theType;
    }

    @Override
    public String getId() {
        return theId;
    }

    /**
     * @return a string representing this key
     */
    public String toStringKey() {
        // With type "a" and id "b" this gives "a#b". A '#' inside the type would make fromString
        // split at the wrong place, because it splits at the first separator.
        StringBuilder builder = new StringBuilder();
        builder.append(theType);
        builder.append(SEPARATOR);
        builder.append(theId);
        return builder.toString();
    }

    @Override
    public int hashCode() {
        return Objects.hash(theType, theId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GatewayClientKey)) {
            return false;
        }
        GatewayClientKey other = (GatewayClientKey) obj;
        // Both fields must be non-null for this to work; the constructor does not check them.
        return theType.equals(other.theType)
                && theId.equals(other.theId);
    }

    @Override
    public String toString() {
        return "Gateway Client Key [Type=" + theType + ", Id=" + theId + ']';
    }

    /**
     * Create a client key from a string.
     *
     * @param key a string of the form {@code type#id}
     * @throws IllegalArgumentException if the key parameter does not contain
     *         {@link #SEPARATOR}.
     */
    public static GatewayClientKey fromString(String key) {
        // Splits at the first '#', so "a#b#c" gives type "a" and id "b#c". An empty type or id is
        // accepted, for example "#x".
        int index = key.indexOf(SEPARATOR);
        if (index == -1) {
            throw new IllegalArgumentException("key does not contain " +
                    "separator");
        }
        return new GatewayClientKey(
                key.substring(0, index),
                key.substring(index + 1));
    }
}
