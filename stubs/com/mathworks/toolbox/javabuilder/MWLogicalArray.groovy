/*
 * Stand-in for the MATLAB runtime: a logical array.
 */
package com.mathworks.toolbox.javabuilder

/**
 * Keeps logical elements in one boolean array.
 */
class MWLogicalArray extends MWArray {

    private MWLogicalArray(int[] dims) {
        super(dims, new boolean[numberOfElements(dims)], MWClassID.LOGICAL)
    }

    static MWLogicalArray newInstance(int[] dims) { return new MWLogicalArray(dims) }

    void set(int index, boolean value) { data[index - 1] = value }

    boolean getBoolean(int index) { return data[index - 1] }
}
