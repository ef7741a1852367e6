package com.dortaria.diffusion.sessiontrees;

import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * A container class to represent an external topic tree branch mapping from a single source branch to a list of target branches.
 *
 */
@Immutable
public final class ExternalBranchMappingTable {

    private final String sourceBranch;
    private final List<ExternalBranchMapping> branchMappings;
    
    /**
     * Constructor.
     */
    public ExternalBranchMappingTable(String sourceBranch, List<ExternalBranchMapping> branchMappings) {
        this.sourceBranch = sourceBranch;
        // The list is kept as passed in, not copied, so changing it afterwards changes this
        // table's equality and hash.
        this.branchMappings = branchMappings;
    }

    /**
     * @return the source branch.
     */
    public String getSourceBranch() {
        return sourceBranch;
    }

    /**
     * @return the list of branch mappings.
     */
    public List<ExternalBranchMapping> getBranchMappings() {
        return branchMappings;
    }

    @Override
    public int hashCode() {
        // Source branch and list must be non-null. List equality is ordered and element-wise, so
        // the same mappings in a different order make a different table.
        return 31 * sourceBranch.hashCode() + branchMappings.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ExternalBranchMappingTable)) {
            return false;
        }
        ExternalBranchMappingTable other = (ExternalBranchMappingTable) o;
        return 
                sourceBranch.equals(other.sourceBranch) &&
                branchMappings.equals(other.branchMappings);
    }
    
    @Override
    public String toString() {
        return "[" + sourceBranch + " -> " + branchMappings + "]";
    }
}
