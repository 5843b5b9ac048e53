/*
 * Builds MATLAB Java Builder arrays from Groovy values and moves struct arrays to and from MAT
 * files. Numeric, cell and logical arrays are always single columns of totalRows by 1. The list
 * helpers first allocate a column as long as the list, then fill it from index 1. Logging is the
 * only shared state.
 */
package com.talmelio.dataio.utils

import DumpMatFile.DumpMatFile_2

import LoadMatFile.LoadMatFile_2

import com.mathworks.toolbox.javabuilder.MWCellArray
import com.mathworks.toolbox.javabuilder.MWClassID
import com.mathworks.toolbox.javabuilder.MWComplexity
import com.mathworks.toolbox.javabuilder.MWLogicalArray
import com.mathworks.toolbox.javabuilder.MWNumericArray
import com.mathworks.toolbox.javabuilder.MWStructArray

import org.apache.log4j.Logger

class MathUtils {

    private static Logger log = Logger.getInstance(MathUtils.class)


    /**
     * MWNumericArray.newInstance gives a real double column that starts out as zeros.
     */
    static MWNumericArray getZerosVector(int totalRows){
        int[] dims = [totalRows, 1]
        return MWNumericArray.newInstance(dims, MWClassID.DOUBLE, MWComplexity.REAL)
    }

    static MWNumericArray getNumericArrayByList(List inList) {
        MWNumericArray numArr = null
        int totalRows = inList.size()
        // An empty list returns null, not a zero-length array. A null list fails on size() before
        // the safe-navigation call is reached.
        if(totalRows>0) {
            numArr = getZerosVector(totalRows)
            // MATLAB arrays are 1-based
            Integer i = 1
            // Each element goes through new Double, so [2, 5] fills index 1 with 2.0 and index 2
            // with 5.0.
            inList?.each { curVal ->
                numArr.set(i++, new Double(curVal))
            }
        }
        return numArr
    }

    static MWCellArray  getCellArray(int totalRows) {
        int[] cdims = [totalRows, 1]
        return new MWCellArray(cdims)
    }

    static MWCellArray getCellArrayByList(List inList) {
        MWCellArray cellArr = null
        int totalRows = inList.size()
        // As with the numeric version, an empty list returns null.
        if(totalRows>0) {
            cellArr = getCellArray(totalRows)
            Integer i = 1
            inList?.each { curVar ->
                cellArr.set(i++, curVar)
            }
        }
        return cellArr
    }

    static MWLogicalArray getLogicalArray(int totalRows) {
        int[] cdims = [totalRows, 1]
        return MWLogicalArray.newInstance(cdims)
    }

    static MWCellArray getStringArray(String... arr) {
        int[] cdims = [arr.length, 1]
        MWCellArray x = new MWCellArray(cdims)
        // The loop counts from 0 but writes to i + 1, so ("a", "b") goes into cells 1 and 2.
        for (int i = 0; i < arr.length; i++)
            x.set(i + 1, arr[i])
        return x
    }
     
    static MWStructArray  loadMatFileToStruct(String fileName, boolean removeWrapper=false) {
        LoadMatFile_2 obj1 = new LoadMatFile_2()
        // Asks loadMatFile for one output and treats the first element as the struct.
        def arr = obj1.loadMatFile(1,fileName)
        MWStructArray structArr = arr[0]
        log.info "fieldNames: ${structArr.fieldNames()}"
        return structArr
    }

    static void  dumpToMatFile(MWStructArray struct,String fileName) {
        def obj1 = new DumpMatFile_2()
        obj1.dumpMatFile(fileName, struct)
    }

    static MWStructArray deepConvertMaptoStruct(Map mStack) {
        return MWStructArray.fromMap(mStack)
    }

}
