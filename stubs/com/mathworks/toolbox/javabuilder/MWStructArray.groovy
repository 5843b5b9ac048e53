/*
 * Stand-in for the MATLAB runtime: a 1 x 1 struct whose fields are kept in order.
 */
package com.mathworks.toolbox.javabuilder

class MWStructArray extends MWArray {

    private MWStructArray(Map fields) {
        super([1, 1] as int[], new LinkedHashMap(fields), MWClassID.STRUCT)
    }

    static MWStructArray fromMap(Map fields) { return new MWStructArray(fields) }

    String[] fieldNames() { return ((Map) data).keySet() as String[] }
}
