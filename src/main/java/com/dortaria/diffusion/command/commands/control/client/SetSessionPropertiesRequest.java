package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.session.impl.InternalSessionId;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Request for setting or removing session properties on a session.
 */
@Immutable
public final class SetSessionPropertiesRequest
    extends AbstractSessionIdRequest {

    private final Map<String, String> overwriteProperties;

    private final List<String> removeProperties;

    /**
     * Creates a new instance of {@code SetSessionPropertiesRequest}.
     *
     * @param sessionId session identifier
     * @param overwrite map of properties to set
     * @param remove list of property keys to remove
     */
    public SetSessionPropertiesRequest(
        InternalSessionId sessionId,
        Map<String, String> overwrite,
        List<String> remove) {
        // Both collections are kept as passed; neither may be null, since hashCode and equals call
        // methods on them.
        super(sessionId);
        overwriteProperties = overwrite;
        removeProperties = remove;
    }

    public Map<String, String> getOverwriteProperties() {
        return overwriteProperties;
    }

    public List<String> getRemoveProperties() {
        return removeProperties;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Starts from the superclass hash and then folds in the two collections, which are the
        // same fields equals compares.
        int result = super.hashCode();
        result = 31 * result + overwriteProperties.hashCode();
        result = 31 * result + removeProperties.hashCode();
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        // Field comparison is delegated to the superclass first; the property collections are
        // compared only when that matches.
        if (!super.equals(o)) {
            return false;
        }
        final SetSessionPropertiesRequest other = (SetSessionPropertiesRequest) o;
        return overwriteProperties.equals(other.overwriteProperties)
            && removeProperties.equals(other.removeProperties);
    }

    /* (non-Javadoc)
     * @see com.dortaria.diffusion.command.commands.control.client.
     * AbstractSessionIdRequest#appendStringDetails
     * (java.lang.StringBuilder)
     */
    @Override
    public void appendStringDetails(StringBuilder result) {
        // Adds the overwrite map and then the remove list after whatever the superclass appends,
        // each preceded by a comma.
        super.appendStringDetails(result);
        result.append(", ").append(overwriteProperties);
        result.append(", ").append(removeProperties);
    }

}
