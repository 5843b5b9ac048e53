/*
 * Stand-in for the MATLAB runtime: the MATLAB classes of the stand-in arrays.
 */
package com.mathworks.toolbox.javabuilder

enum MWClassID {
    DOUBLE, LOGICAL, CELL, STRUCT
}
