/*
 * Converts an ExternalBranchMappingTable to and from a byte stream. The source branch string is
 * written first, then the mappings as a collection whose elements are each written as filter then
 * branch. Reading mirrors writing field for field, so the string writes in write and
 * writeBranchMapping must stay in the same order as the reads in readUnchecked and
 * readBranchMapping.
 */
package com.dortaria.diffusion.sessiontrees;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ExternalBranchMappingTable}.
 *
 */
@Immutable
@CommandSerialiser(spec = "external-branch-mapping-table", valueType = ExternalBranchMappingTable.class)
public final class ExternalBranchMappingTableSerialiser extends AbstractSerialiser<ExternalBranchMappingTable> {
   
    @Override
    public void write(OutputStream out, ExternalBranchMappingTable value) throws IOException {
        EncodedDataCodec.writeString(out, value.getSourceBranch());
        writeCollection(out, ExternalBranchMappingTableSerialiser::writeBranchMapping, value.getBranchMappings());
    }

    @Override
    protected ExternalBranchMappingTable readUnchecked(InputStream in) throws IOException {
        // Constructor arguments are evaluated left to right, so the source branch string is read
        // before the collection, matching the write order.
        return new ExternalBranchMappingTable(
                EncodedDataCodec.readString(in),
                readCollection(in, ArrayList::new, ExternalBranchMappingTableSerialiser::readBranchMapping));
    }

    private static void writeBranchMapping(OutputStream out, ExternalBranchMapping branchMapping) throws IOException {
        EncodedDataCodec.writeString(out, branchMapping.getSessionFilter());
        EncodedDataCodec.writeString(out, branchMapping.getTargetBranch());
    }
    
    private static ExternalBranchMapping readBranchMapping(InputStream in) throws IOException {
        // The same left-to-right evaluation applies here: the first string read becomes the
        // session filter and the second becomes the target branch.
        return new ExternalBranchMapping(EncodedDataCodec.readString(in), EncodedDataCodec.readString(in));
    }
}
