package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.gateway.Gateway.SchemaType;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Encapsulates the information about a connected gateway client.
 */
@Immutable
public final class GatewayClient {
    private final GatewayClientKey theKey;
    private final SchemaType theSchemaType;
    private final String theSchema;
    private final String theConfiguration;

    /**
     * Constructor.
     *
     * @param key The gateway client's key
     * @param schemaType The type of schema used by this client
     * @param schema The gateway client schema if any
     * @param configuration The gateway client configuration
     */
    public GatewayClient(GatewayClientKey key, SchemaType schemaType, String schema, String configuration) {
        theKey = key;
        theSchemaType = schemaType;
        theSchema = schema;
        theConfiguration = configuration;
    }

    /**
     * @return the gateway client key
     */
    public GatewayClientKey getKey() {
        return theKey;
    }

    /**
     * @return the schema type
     */
    public SchemaType getSchemaType() {
        return theSchemaType;
    }

    /**
     * @return the gateway client schema
     */
    public String getSchema() {
        return theSchema;
    }

    /**
     * @return the gateway client configuration
     */
    public String getConfiguration() {
        return theConfiguration;
    }

    @Override
    public int hashCode() {
        // Uses every field, including schema and configuration, so it stays consistent with
        // equals; two clients with the same key but different configuration are unequal.
        return Objects.hash(theKey, theSchemaType, theSchema, theConfiguration);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GatewayClient)) {
            return false;
        }
        GatewayClient other = (GatewayClient) obj;
        // Like hashCode, this compares every field null-safely, since the constructor accepts nulls.
        return Objects.equals(theKey, other.theKey)
            && theSchemaType == other.theSchemaType
            && Objects.equals(theSchema, other.theSchema)
            && Objects.equals(theConfiguration, other.theConfiguration);
    }

    @Override
    public String toString() {
        // Schema and configuration are left out, so two unequal clients can print the same text.
        return "GatewayClient [Type=" + theKey.getType()
            + ", Id=" + theKey.getId()
            + ", Schema Type=" + theSchemaType
            + ']';
    }
}
