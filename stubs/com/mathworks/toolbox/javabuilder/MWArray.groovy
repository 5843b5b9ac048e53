/*
 * Stand-in for the MATLAB runtime (MATLAB Java Builder), which no package registry serves: an
 * array of the given dimensions whose elements sit in one column-major data array, addressed by
 * 1-based linear indices. serialize and deserialize use Java serialization.
 */
package com.mathworks.toolbox.javabuilder

class MWArray implements Serializable {
    protected int[] dims
    protected Object data
    protected MWClassID classId

    MWArray(int[] dims, Object data, MWClassID classId) {
        this.dims = dims
        this.data = data
        this.classId = classId
    }

    protected static int numberOfElements(int[] dims) {
        int n = 1
        for (int d : dims) n *= d
        return n
    }

    MWClassID classID() { return classId }

    int[] getDimensions() { return dims }

    Object getData() { return data }

    byte[] serialize() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream()
        new ObjectOutputStream(bytes).withCloseable { it.writeObject(this) }
        return bytes.toByteArray()
    }

    static MWArray deserialize(byte[] bytes) {
        return (MWArray) new ObjectInputStream(new ByteArrayInputStream(bytes)).withCloseable { it.readObject() }
    }
}
