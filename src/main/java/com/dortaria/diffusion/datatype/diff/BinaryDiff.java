package com.dortaria.diffusion.datatype.diff;

/**
 * Computes edits between two byte ranges and feeds them to an EditScript.
 */
public interface BinaryDiff {
    
    /**
     * Receives the edits in order: copies from the source and inserts from the target.
     */
    public interface EditScript {
        
        public boolean match(final int sourceIndex, final int length);

        public boolean insert(final int targetIndex, final int length);

        public boolean close();

    }

    /**
     * SUCCESS means edits were produced; REPLACE and NO_CHANGE are the other outcomes.
     */
    public static enum Result {
        SUCCESS, REPLACE, NO_CHANGE;
    }
    
    /**
     * Compute the difference between a source and a target array.
     * The computation treats the arrays as sequences, the individual
     * bytes are not interpreted in any specific format.
     * 
     * @param source the source array.
     * @param sourceOffset the offset in the source array to start computing
     * from.
     * @param sourceLength the length of the source array to use.
     * @param target the target array.
     * @param targetOffset the offset in the target array to start from.
     * @param targetLength the length of the target array to use.
     * @param script the script to feed the edits to.
     * @return the result of the computation.
     * @throws ArrayIndexOutOfBoundsException if source and/or target offset and
     * length values are invalid.
     */
    public Result diff(
            byte [] source, 
            int sourceOffset, 
            int sourceLength, 
            byte [] target, 
            int targetOffset, 
            int targetLength, 
            EditScript script) 
            throws ArrayIndexOutOfBoundsException;

}
