package com.dortaria.diffusion.command.commands.routing;

import net.jcip.annotations.Immutable;

/**
 * A key identifying a named serialised value of a given {@link Type}.
 */
@Immutable
public final class SerialisedKey {

    /**
     * Type enum.
     */
    public enum Type {

        /**
         * Security store
         */
        SECURITY_STORE,

        /**
         * Topic views.
         */
        TOPIC_VIEW,

        /**
         * Session metric collectors.
         */
        SESSION_METRIC_COLLECTOR,

        /**
         * Topic metric collectors.
         */
        TOPIC_METRIC_COLLECTOR,

        /**
         * Security store updates.
         */
        SECURITY_STORE_UPDATE,

        /**
         * Remote servers.
         */
        REMOTE_SERVER,

        /**
         * Gateway clients.
         */
        GATEWAY_CLIENT
    }

    /**
     * Both fields are final, so the key is safe to use in hash maps.
     */
    private final Type theType;
    private final String theName;

    /**
     * Constructor.
     *
     * @param type    {@link Type}
     * @param name the name
     */
    public SerialisedKey(Type type, String name) {
        theType = type;
        theName = name;
    }

    /**
     * @return type
     */
    public Type getType() {
        return theType;
    }

    /**
     * @return name
     */
    public String getName() {
        return theName;
    }

    @Override
    public int hashCode() {
        // Folds in the name before the type. A null name would throw here.
        final int prime = 31;
        int result = 1;
        result = prime * result + theName.hashCode();
        result = prime * result + theType.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final SerialisedKey other = (SerialisedKey) obj;
        // Type is compared by identity, since enum constants are singletons.
        return theType == other.theType
               && theName.equals(other.theName);
    }

    @Override
    public String toString() {
        // Prints as, for example, "TOPIC_VIEW.views".
        return theType + "." + theName;
    }

}
