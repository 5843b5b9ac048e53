/*
 * Groups two MATLAB struct outputs with a status flag, an error message and an error code.
 */
package com.talmelio.dataio.utils

import com.mathworks.toolbox.javabuilder.MWStructArray

class MathCalcResult {
	MWStructArray outstack
	MWStructArray outmeta
	boolean status
	String erMsg
	Integer errorCode
}
