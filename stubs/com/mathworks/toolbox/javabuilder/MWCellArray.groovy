/*
 * Stand-in for the MATLAB runtime: a cell array; each cell holds any serializable value.
 */
package com.mathworks.toolbox.javabuilder

class MWCellArray extends MWArray {

    MWCellArray(int[] dims) {
        super(dims, new Object[numberOfElements(dims)], MWClassID.CELL)
    }

    void set(int index, Object value) { data[index - 1] = value }

    /**
     * The cell's content as a 1 x 1 array whose getData() gives the value.
     */
    MWArray getCell(int index) { return new MWArray([1, 1] as int[], data[index - 1], null) }
}
