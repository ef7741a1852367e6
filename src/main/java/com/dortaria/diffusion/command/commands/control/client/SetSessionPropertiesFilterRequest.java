package com.dortaria.diffusion.command.commands.control.client;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Request for filtering session properties to set on a selected set of sessions. It consists of the filter, a map of
 * property keys and values to overwrite and a list of property keys to remove.
 */
@Immutable
public final class SetSessionPropertiesFilterRequest {

    /**
     * hashCode and equals call methods on filter and both collections, so none of the three may be
     * null.
     */
    private final String filter;

    private final Map<String, String> overwriteProperties;

    private final List<String> removeProperties;


    /**
     * Stores the arguments as given, with no copying, so the request stays unchanged only if
     * callers do not later modify the map or list they passed in.
     */
    public SetSessionPropertiesFilterRequest(
        String filter,
        Map<String, String> overwriteProperties,
        List<String> removeProperties) {
        this.filter = filter;
        this.overwriteProperties = overwriteProperties;
        this.removeProperties = removeProperties;
    }

    public String getFilter() {
        return filter;
    }

    public Map<String, String> getOverwriteProperties() {
        return overwriteProperties;
    }

    public List<String> getRemoveProperties() {
        return removeProperties;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, in the same order, so equal
        // requests always hash alike.
        int result = filter.hashCode();
        result = 31 * result + overwriteProperties.hashCode();
        result = 31 * result + removeProperties.hashCode();
        return result;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof SetSessionPropertiesFilterRequest)) {
            return false;
        }
        final SetSessionPropertiesFilterRequest other = (SetSessionPropertiesFilterRequest) o;
        return filter.equals(other.filter)
            && overwriteProperties.equals(other.overwriteProperties)
            && removeProperties.equals(other.removeProperties);
    }

    @Override
    public String toString() {
        return String.format(
            "%s[%s, %s, %s]",
            getClass().getSimpleName(),
            filter,
            overwriteProperties,
            removeProperties);
    }

}
