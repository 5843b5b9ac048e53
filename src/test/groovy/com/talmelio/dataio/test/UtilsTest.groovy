/*
 * Checks the MATLAB array helpers of CommonUtils and MathUtils.
 */
package com.talmelio.dataio.test

import com.mathworks.toolbox.javabuilder.MWStructArray
import com.talmelio.dataio.cache.StoreType
import com.talmelio.dataio.utils.CommonUtils
import com.talmelio.dataio.utils.Constants
import com.talmelio.dataio.utils.MathUtils
import org.junit.Assert
import org.junit.Test

class UtilsTest {

	@Test
	void serializeAndDeserializeEachVariableType() {
		// MATLAB arrays index from 1, so element 2 of [2, 5] is 5.
		def numbers = CommonUtils.deserializeArray(Constants.VAR_DATA_DOUBLE, CommonUtils.serializeArray(MathUtils.getNumericArrayByList([2, 5])))
		Assert.assertEquals(5d, numbers.getDouble(2), 0d)
		def cells = CommonUtils.deserializeArray(Constants.VAR_DATA_VARCHAR, CommonUtils.serializeArray(MathUtils.getStringArray("a", "b")))
		Assert.assertEquals("b", cells.getCell(2).getData())
		def logical = MathUtils.getLogicalArray(2)
		logical.set(2, true)
		// A new logical array starts all false, and only element 2 was set to true.
		def bits = CommonUtils.deserializeArray(Constants.VAR_DATA_BIT, CommonUtils.serializeArray(logical))
		Assert.assertEquals([false, true], [bits.getBoolean(1), bits.getBoolean(2)])
		// With no bytes, a bit-typed read gives an empty string rather than null.
		Assert.assertEquals("", CommonUtils.deserializeArray(Constants.VAR_DATA_BIT))
		// An unknown type tag gives null.
		Assert.assertNull(CommonUtils.deserializeArray("OTHER", 1 as byte))
		// A value that is not an array cannot be serialized, so the result is null.
		Assert.assertNull(CommonUtils.serializeArray("not an array"))
	}

	@Test
	void structRoundTripsThroughMatFile() {
		File file = File.createTempFile("struct", ".mat")
		// The temporary file is removed when the JVM exits.
		file.deleteOnExit()
		MWStructArray struct = MathUtils.deepConvertMaptoStruct([ids: MathUtils.getNumericArrayByList([7]), name: "s"])
		MathUtils.dumpToMatFile(struct, file.path)
		MWStructArray loaded = MathUtils.loadMatFileToStruct(file.path)
		// The field names come back in the order the map gave them.
		Assert.assertEquals(["ids", "name"], loaded.fieldNames().toList())
		Assert.assertEquals(7d, loaded.getData().ids.getDouble(1), 0d)
	}

	@Test
	void storeTypeCodesAndPartitions() {
		// Codes 0 to 5 map to the StoreType constants in declaration order, and 6 has no type.
		Assert.assertEquals(StoreType.values().toList(), (0..5).collect { CommonUtils.getStoreType(it) })
		Assert.assertNull(CommonUtils.getStoreType(6))
		// partitionList deals elements round-robin into the given number of lists.
		Assert.assertEquals([[1, 3, 5], [2, 4]], CommonUtils.partitionList([1, 2, 3, 4, 5], 2))
	}
}
