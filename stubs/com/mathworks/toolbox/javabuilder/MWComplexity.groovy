/*
 * Stand-in for the MATLAB runtime: only real arrays are made.
 */
package com.mathworks.toolbox.javabuilder

enum MWComplexity {
    REAL
}
