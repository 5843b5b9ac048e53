/*
 * Stand-in for the MATLAB runtime: a real double array.
 */
package com.mathworks.toolbox.javabuilder

/**
 * Holds doubles column-major, whatever class ID is given.
 */
class MWNumericArray extends MWArray {

    MWNumericArray() {
        super([0, 0] as int[], new double[0], MWClassID.DOUBLE)
    }

    /**
     * Copies a rows x columns Java array in column-major order.
     */
    MWNumericArray(double[][] values, MWClassID classId) {
        super([values.length, values.length ? values[0].length : 0] as int[], new double[values.length * (values.length ? values[0].length : 0)], classId)
        for (int r = 0; r < values.length; r++)
            for (int c = 0; c < values[r].length; c++)
                data[c * values.length + r] = values[r][c]
    }

    /**
     * Complexity is ignored here, unlike the MATLAB runtime, which makes complex arrays.
     */
    static MWNumericArray newInstance(int[] dims, MWClassID classId, MWComplexity complexity) {
        MWNumericArray array = new MWNumericArray()
        array.dims = dims
        array.data = new double[numberOfElements(dims)]
        array.classId = classId
        return array
    }

    void set(int index, double value) { data[index - 1] = value }

    double getDouble(int index) { return data[index - 1] }
}
