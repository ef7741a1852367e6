/*
 * An immutable response to the configuration request. It holds the schema type, the schema text
 * and the configuration text. Its type is the same request type as the request, which pairs the
 * two. Equality, hashing and the string form all use all three fields.
 */
package com.dortaria.diffusion.command.commands.gateway.configuration;

import com.dortaria.diffusion.command.commands.gateway.GatewayRequestType;
import com.dortaria.diffusion.command.commands.gateway.GatewayResponse;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.gateway.control.GatewayControl;

import net.jcip.annotations.Immutable;

/**
 * The {@link GatewayResponse} for getting the current client
 * configuration.
 * <P>
 * The configuration and schema are provided as {@link String}s.
 *
 */
@Immutable
public final class GetConfigurationResponse implements
    GatewayResponse,
    GatewayControl.ClientConfiguration {

    /**
     * Stored as given, with no copying or checks. equals and hashCode call methods on all three
     * fields, so they must not be null.
     */
    private final Gateway.SchemaType theSchemaType;
    private final String theSchema;
    private final String theConfiguration;

    /**
     * Constructor.
     *
     * @param schemaType The schema type.
     * @param schema The configuration schema.
     * @param configuration The configuration.
     */
    public GetConfigurationResponse(
        Gateway.SchemaType schemaType,
        String schema,
        String configuration) {

        // Callers must pass non-null values. Otherwise hashCode and equals throw
        // NullPointerException when they dereference the fields.
        theSchemaType = schemaType;
        theSchema = schema;
        theConfiguration = configuration;
    }

    @Override
    public Gateway.SchemaType getSchemaType() {
        return theSchemaType;
    }

    @Override
    public GatewayRequestType getType() {
        // Returns the same type as GetConfigurationRequest.getType, which ties this response to
        // that request.
        return GatewayRequestType.GET_CONFIGURATION;
    }

    @Override
    public String getSchema() {
        return theSchema;
    }

    @Override
    public String getConfiguration() {
        return theConfiguration;
    }

    @Override
    public int hashCode() {
        // Folds each field's hash into the running result in field order. The result is
        // 31*(31*(31+schemaTypeHash)+schemaHash)+configurationHash, so swapping the schema and
        // configuration values changes the hash.
        final int prime = 31;
        int result = 1;
        result = prime * result + theSchemaType.hashCode();
        result = prime * result + theSchema.hashCode();
        result = prime * result + theConfiguration.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GetConfigurationResponse)) {
            return false;
        }
        GetConfigurationResponse other = (GetConfigurationResponse) obj;
        // Two responses are equal only when the schema type, schema and configuration all match.
        // The class is final, so the instanceof test keeps equals symmetric.
        return
            theSchemaType.equals(other.theSchemaType) &&
            theSchema.equals(other.theSchema) &&
            theConfiguration.equals(other.theConfiguration);
    }

    @Override
    public String toString() {
        // Includes the full schema and configuration text, so the output grows with the
        // configuration size.
        return "GetConfigurationResponse [" +
            "Schema Type=" + theSchemaType + ", " +
            "Schema=" + theSchema + ", " +
            "Configuration=" + theConfiguration +
            "]";
    }

}
