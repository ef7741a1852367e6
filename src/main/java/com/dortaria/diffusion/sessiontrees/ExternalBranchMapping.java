/*
 * Holds one pairing of a session filter string with a target branch string, set once in the
 * constructor and exposed through getters. Equality, hash code and text form all use both fields,
 * so two mappings with the same filter and branch compare equal and hash alike, for example as
 * elements of a list.
 */
package com.dortaria.diffusion.sessiontrees;

import net.jcip.annotations.Immutable;

/**
 * A container class to represent a single topic tree branch mapping within an ExternalBranchMappingTable.
 *
 */
@Immutable
public final class ExternalBranchMapping {

    private final String sessionFilter;
    private final String targetBranch;
    
    /**
     * Constructor.
     */
    public ExternalBranchMapping(String sessionFilter, String targetBranch) {
        this.sessionFilter = sessionFilter;
        this.targetBranch = targetBranch;
    }

    public String getSessionFilter() {
        return sessionFilter;
    }
    
    public String getTargetBranch() {
        return targetBranch;
    }
    
    @Override
    public int hashCode() {
        // Both fields are dereferenced here and in equals, so a mapping built with a null filter
        // or branch throws NullPointerException when hashed or compared.
        return 31 * sessionFilter.hashCode() + targetBranch.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ExternalBranchMapping)) {
            return false;
        }
        ExternalBranchMapping other = (ExternalBranchMapping) o;
        return 
                sessionFilter.equals(other.sessionFilter) &&
                targetBranch.equals(other.targetBranch);
    }
    
    @Override
    public String toString() {
        return "[" + sessionFilter + " -> " + targetBranch + "]";
    }
}
