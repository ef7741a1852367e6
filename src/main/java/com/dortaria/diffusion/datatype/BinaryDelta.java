/*
 * Describes a binary delta by whether it changes anything and its length.
 */
package com.dortaria.diffusion.datatype;

public interface BinaryDelta {

    public boolean hasChanges();

    public int length();

}
