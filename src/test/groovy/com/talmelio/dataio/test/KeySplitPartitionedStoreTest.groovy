/*
 * Unit tests for KeySplitPartitionedStore that write values through the PartitionedStoreAPI and
 * read them back from a JVM hash-map backed store. The configuration is loaded once before all
 * tests. Each test then builds a fresh store, calls init with that configuration, and often lowers
 * the limit with setLimit so that stored values are longer than it. The tests cover single and
 * bulk byte values, missing keys, doubles, serialized MW arrays and deletes. Small helpers make
 * random strings for keys and values and compare MW arrays element by element.
 */
package com.talmelio.dataio.test

import com.talmelio.dataio.cache.HashMapStore
import com.talmelio.dataio.cache.KeySplitPartitionedStore
import com.talmelio.dataio.cache.PartitionedStoreAPI
import com.talmelio.dataio.cache.StoreType
import com.talmelio.dataio.utils.Configurator
import com.talmelio.dataio.utils.MathUtils
import com.mathworks.toolbox.javabuilder.MWArray
import com.mathworks.toolbox.javabuilder.MWCellArray
import com.mathworks.toolbox.javabuilder.MWLogicalArray
import com.mathworks.toolbox.javabuilder.MWNumericArray

import org.junit.After
import org.junit.AfterClass
import org.junit.Assert
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test

class KeySplitPartitionedStoreTest {
    private static ConfigObject config
    
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
	
		// Runs once for the whole class, before any test method, so every init call below gets a
		// loaded configuration.
		config = new Configurator('simopt-adapter.properties').config
        
        // instantiated only for its side effects
        new MWNumericArray()

	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception {
	}

	@Before
	public void setUp() throws Exception {
	}

	@After
	public void tearDown() throws Exception {
	}

	/**
	 * Tests getByteValueP of {@link KeySplitPartitionedStore}.
	 */
	@Test
	public void testGetByteValueP() {
		PartitionedStoreAPI pStore = new KeySplitPartitionedStore()
		pStore.init(config, StoreType.JVM_HASH_MAP)
		String test1 = "abcd"
		String key1 = "key1"
		String table1 = "test_table"
		// No setLimit call is made before this first round trip, so it uses whatever limit the
		// store starts with.
		pStore.setByteValueP(table1, key1, test1.getBytes())
		byte[] retvalue1 = pStore.getByteValueP(table1, key1)
		Assert.assertArrayEquals(retvalue1, test1.bytes)
		
		String test2 = "the quick brown fox jumps over a lazy dog"
		byte[] byte2 = test2.getBytes()
		String table2 = "test_table2"
		String key2 = "key2"
		((KeySplitPartitionedStore) pStore).setLimit(5)
		pStore.setByteValueP(table2, key2, test2.getBytes())
		byte[] retvalue2 = pStore.getByteValueP(table2, key2)
		Assert.assertArrayEquals(retvalue2, byte2)
		
	}

	/**
	 * Tests setByteValueP of {@link KeySplitPartitionedStore}.
	 */
	@Test
	public void testSetByteValueP() {
		PartitionedStoreAPI pStore = new KeySplitPartitionedStore()
		pStore.init(config, StoreType.JVM_HASH_MAP)
		String test1 = "abcd"
		String key1 = "key1"
		String table1 = "test_table"
		boolean retValue = pStore.setByteValueP(table1, key1, test1.getBytes())
		Assert.assertTrue(retValue)
		
	}

	private String generateRandomString(int l) {
		
		// Groovy turns the string literal into a char array, and random characters are drawn from
		// it.
		char[] alpNumericArray = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPWQRSTUVWXYZ0123456789"
		char[] retString = new char[l]
		
		for(int i = 0;i < l;i++) {
			// Math.random() is in [0,1), and the result is truncated when assigned to an int, so
			// the index always falls between 0 and length-1.
			int index = Math.random() * alpNumericArray.length
			retString[i] = alpNumericArray[index]
		}
		
		return new String(retString)

	}
	
	private List<String> generateTestStrings(int numItems, int minLength, int maxLength) {
		
		List<String> results = new ArrayList<String>()
		for(int i = 0;i < numItems;i++) {
			// generate length
			int l = minLength + (int) (Math.random() * (maxLength-minLength+1))
			String str = this.generateRandomString(l)
			results.add(str)
		}
		return results
		
	}

	/**
	 * Tests multiByteGetP of {@link KeySplitPartitionedStore}.
	 */
	@Test
	public void testMultiByteGetP() {
		PartitionedStoreAPI pStore = new KeySplitPartitionedStore()
		pStore.init(config, StoreType.JVM_HASH_MAP)
		int limit = 250
		// set a very low limit so we break up most strings.
		int numItems = 10
		int minLength = 500
		int maxLength = 50000
		String tableName = "testMultiByteGet"
		((KeySplitPartitionedStore) pStore).setLimit(limit)
		
		// create test items
		List<String> testStrings = this.generateTestStrings(numItems, minLength, maxLength)
		// Keys are random strings of 5 to 200 characters, paired by position with testStrings.
		List<String> testKeys = this.generateTestStrings(numItems, 5, 200) 
		
		// add 1 char below the limit
		testKeys.add("onecharless")
		// Passing the same min and max gives exactly one string of limit-1, here 249 characters,
		// to test the case just under the limit.
		testStrings.addAll(this.generateTestStrings(1, limit-1, limit-1))
		// add 1 exactly equal to the limit
		testKeys.add("equallimit")
		testStrings.addAll(this.generateTestStrings(1, limit, limit))
		// add 1 char above the limit
		testKeys.add("onecharMore")
		testStrings.addAll(this.generateTestStrings(1, limit+1, limit+1))
		
		Map<String, byte[]> keysAndValues = new HashMap<String, byte[]>()
		// numItems+3 covers the 10 random entries plus the three boundary entries at positions 10,
		// 11 and 12.
		for(int i = 0;i < numItems+3;i++) {
			byte[] byteValue = testStrings[i].getBytes()
			keysAndValues.put(testKeys[i], byteValue)
		}
		
		// now save those values and keys to partition store
		pStore.multiByteSetP(tableName, keysAndValues)
		
		// now retrieve and test
		Map<String, byte[]> retMap = pStore.multiByteGetP(tableName, testKeys)
		// make sure we retrieved all the values
		Assert.assertEquals(keysAndValues.size(), retMap.size())
		
		// make sure the values returned match
		retMap.each {
			// compare byte arrays
			Assert.assertArrayEquals(it.value, keysAndValues.get(it.key))
			
		}

		
	}
	
	@Test
	public void testNonExistingKeys() {
		
		PartitionedStoreAPI pStore = new KeySplitPartitionedStore()
		pStore.init(config, StoreType.JVM_HASH_MAP)
		int limit = 5
		// set a very low limit so we break up most strings.
		((KeySplitPartitionedStore) pStore).setLimit(limit)
		String tableName = "nonexistingkeys"
		String sampleValue = "this is a simple value inserted and checked for return"
		List<String> keys = new ArrayList<String>()
		for(int i = 0;i < 10;i++) {
			keys.add("key"+i)
		}
		
		// Nothing has been written to this table yet, so both the single get and the bulk get run
		// against an empty table.
		byte[] retValue = pStore.getByteValueP(tableName, keys.get(0))
		Map<String, byte[]> retMap = pStore.multiByteGetP(tableName, keys)
		
		// A missing key may come back as null or as an empty array; either is accepted here.
		Assert.assertTrue(retValue == null || retValue.size() == 0)
		Assert.assertTrue(retMap.size() == 0)
		
		pStore.setByteValueP(tableName, keys.get(2), sampleValue.getBytes())
		pStore.setByteValueP(tableName, keys.get(4), sampleValue.getBytes())
		pStore.setByteValueP(tableName, keys.get(6), sampleValue.getBytes())
		
		retValue = pStore.getByteValueP(tableName, keys.get(2))
		
		if(Arrays.equals(retValue, sampleValue.getBytes())) {
			println("values match")
		} else {
			Assert.fail("values did not match")
		}
		
		retMap = pStore.multiByteGetP(tableName, keys)
		
		// Only the three keys that were written come back; the seven missing keys must not appear
		// in the map at all, not even with null values.
		Assert.assertTrue(retMap.size() == 3)
		
		Assert.assertTrue(retMap.containsKey(keys.get(2)))
		Assert.assertTrue(Arrays.equals(retMap.get(keys.get(2)), sampleValue.getBytes()))
		Assert.assertTrue(retMap.containsKey(keys.get(4)))
		Assert.assertTrue(Arrays.equals(retMap.get(keys.get(4)), sampleValue.getBytes()))
		Assert.assertTrue(retMap.containsKey(keys.get(6)))
		Assert.assertTrue(Arrays.equals(retMap.get(keys.get(6)), sampleValue.getBytes()))
		
		
	}
	
	@Test
	public void testDoubleValuePutGet() {
		
		PartitionedStoreAPI pStore = new KeySplitPartitionedStore()
		pStore.init(config, StoreType.JVM_HASH_MAP)
				
		String tableName = "table1"
		String key = "key1"
		// The literals are converted to double. -2.34567E+547 is outside the double range and
		// becomes negative infinity, and MAX_EXPONENT and MIN_EXPONENT are ints widened to double.
		double[] dArr = [0, -1, 1, 2.5, 1E+5, -2.34567E+547, 
			Double.MAX_VALUE, 
			Double.MIN_VALUE,
			Double.MAX_EXPONENT,
			Double.MIN_EXPONENT,
			Double.POSITIVE_INFINITY,
			Double.NEGATIVE_INFINITY,
			Double.MIN_NORMAL,
			Double.NaN
			]
		
		for(int i = 0 ;i < dArr.length;i++) {
			// The same key is overwritten on each pass, so each get must return the latest value.
			pStore.setDoubleValueP(tableName, key, dArr[i])
			double retValue = pStore.getDoubleValueP(tableName, key)
			// NaN never equals itself, so a NaN result is accepted rather than compared.
			if(!retValue.isNaN() && retValue != dArr[i]) {
				Assert.fail("Values differ for ${dArr[i]} ${retValue}")
			}
		}
			
		
	}
	
	// simple test to make sure bulk double value set/gets work
	@Test
	public void testDoubleValueMulti() {
		
		PartitionedStoreAPI pStore = new KeySplitPartitionedStore()
		pStore.init(config, StoreType.JVM_HASH_MAP)
				
		String tableName = "table1"
		String key = "key1"
		int NUM_ITEMS = 10000
		
		Map<String, Double> doubleItems = new HashMap<String, Double>()
		for(int i = 0;i < NUM_ITEMS; i++) {
			// The first term spreads values across [0, MAX_VALUE); the MIN_VALUE term changes only
			// results that are extremely close to zero.
			doubleItems.put("key"+i,  (Double.MAX_VALUE * Math.random()) + (Double.MIN_VALUE * Math.random()))
		}
		
		pStore.multiDoubleSetP(tableName, doubleItems)
		// The bulk get is passed the key set of the map that was written, so the size check below
		// expects every key back.
		Map<String,Double> returnItems = pStore.multiDoubleGetP(tableName, doubleItems.keySet())
		
		Assert.assertTrue(doubleItems.size() == returnItems.size())
		
		doubleItems.each {
			Assert.assertTrue(doubleItems[it.key] == returnItems[it.key])
		}

	}

	
	// MW arrays are stored through their serialize/deserialize functions.
	
	@Test
	public void testMWNumericArray() {
		
		// generate an array of 1000 numbers and store them.
		int arrayLength = 1000
		// MW arrays use 1-based indexes, which is why the loop sets i+1.
		MWNumericArray arr = MathUtils.getZerosVector(arrayLength)
		for(int i = 0;i < arrayLength;i++) {
			arr.set(i+1, Math.random())
		}
		
		PartitionedStoreAPI pStore = new KeySplitPartitionedStore()
		pStore.init(config, StoreType.JVM_HASH_MAP)
		
		((KeySplitPartitionedStore) pStore).setLimit(100)
		
		String tableName = "table_numeric"
		String key = "key1"
		pStore.setByteValueP(tableName, key, arr.serialize())
		byte[] retValue = pStore.getByteValueP(tableName, key)
		
		MWNumericArray arr2 = MWNumericArray.deserialize(retValue)
		
		Assert.assertTrue(this.compareArrays(arr, arr2))
		
		// change the value of one of the elements in second array and check inequality
		arr2.set(50, 23434.3434342324)
		Assert.assertFalse(this.compareArrays(arr, arr2))
		
		
	}
	

	@Test
	public void testMWCellArray() {
		
		// generate an array of 1000 strings and store them.
		int arrayLength = 1000
		MWCellArray arr = MathUtils.getCellArray(arrayLength)
		for(int i = 0;i < arrayLength;i++) {
			// Each cell gets a 50-character random string.
			arr.set(i+1, generateRandomString(50))
		}
		
		PartitionedStoreAPI pStore = new KeySplitPartitionedStore()
		pStore.init(config, StoreType.JVM_HASH_MAP)
		
		((KeySplitPartitionedStore) pStore).setLimit(100)
		
		String tableName = "table_numeric"
		String key = "key1"
		pStore.setByteValueP(tableName, key, arr.serialize())
		byte[] retValue = pStore.getByteValueP(tableName, key)
		
		MWCellArray arr2 = MWCellArray.deserialize(retValue)
		
		Assert.assertTrue(this.compareArrays(arr, arr2))
		
		// The new string has 27 characters against the 50 in cell 60, so it differs even though
		// the comparison ignores case.
		arr2.set(60, "junit test of logical array")
		
		Assert.assertFalse(this.compareArrays(arr,arr2))
		
	}
	
	
	@Test
	public void testMWLogicalArray() {
		
		// generate an array of 1000 booleans and store them.
		int arrayLength = 1000
		MWLogicalArray arr = MathUtils.getLogicalArray(arrayLength)
		for(int i = 0;i < arrayLength;i++) {
			arr.set(i+1, (Math.random() > 0.5))
		}
		
		PartitionedStoreAPI pStore = new KeySplitPartitionedStore()
		pStore.init(config, StoreType.JVM_HASH_MAP)
		
		((KeySplitPartitionedStore) pStore).setLimit(100)
		
		String tableName = "table_logical"
		String key = "key1"
		pStore.setByteValueP(tableName, key, arr.serialize())
		byte[] retValue = pStore.getByteValueP(tableName, key)
		
		MWLogicalArray arr2 = MWLogicalArray.deserialize(retValue)
		
		Assert.assertTrue(this.compareArrays(arr, arr2))
		
		// change the value of one of the elements in second array and check inequality
		arr2.set(70, !(arr2.getBoolean(70) == true))
		Assert.assertFalse(this.compareArrays(arr, arr2))
		
	}
	
	// test for delete
	@Test
	public void testDeleteItems() {
		
		PartitionedStoreAPI pStore = new KeySplitPartitionedStore()
		pStore.init(config, StoreType.JVM_HASH_MAP)
		
		((KeySplitPartitionedStore) pStore).setLimit(100)
		// Groovy property access reaches the store behind the partitioned API; the hash-map type
		// matches the JVM_HASH_MAP type passed to init.
		HashMapStore store = pStore.store
		
		String tableName = "table_delete"
		
		List<String> keys = new ArrayList <String> ()
		List<String> values = new ArrayList <String> ()
		Map<String, byte[]> keysAndValues = new HashMap<String,byte[]>()

		for(int i = 0;i < 1000;i++) {
			keys.add(generateRandomString(50))
			// Values of 120 characters exceed the limit of 100 set above.
			values.add(generateRandomString( 120))
		}

		for(int i = 0;i < 1000;i++) {
			keysAndValues.put(keys.get(i),values.get(i).getBytes())
		}

		// delete items that do not exist - this should run without errors.
		pStore.deleteItemP(tableName,keys.get(0))
		pStore.multiDeleteItemsP(tableName,keys)

		// create items
		pStore.multiByteSetP(tableName, keysAndValues)
		// delete items that exist - this should run without errors.
		pStore.deleteItemP(tableName, keys.get(0))
		pStore.multiDeleteItemsP(tableName,keys)

		// Both internal maps must be empty after the deletes, so nothing stored for any deleted
		// key, split or not, may remain.
		Assert.assertTrue(store.jvmByteHashMap.size() == 0)
		Assert.assertTrue(store.jvmStringHashMap.size() == 0)

	}
	
	
	
	// utility functions
	public  boolean compareArrays(MWArray arr1, MWArray arr2) {
				
		// Arrays of different MATLAB classes are treated as unequal before any element is read.
		if(arr1.classID() != arr2.classID()) {
			return false	
		}	
			
		int[] dim1 = arr1.getDimensions()
		int[] dim2 = arr2.getDimensions()
				
		if(!Arrays.equals(dim1,dim2)) {
			println "array1 size and array2 size differs"
			return false
		}

		// This walks only the first dimension, using 1-based indexes.
		for(int i = 1;i <= dim1[0];i++) {
			boolean match = false
			if(arr1 instanceof MWNumericArray) {
				if(arr1.getDouble(i) == arr2.getDouble(i)) {
					match = true	
				}
		
			} else if(arr1 instanceof MWLogicalArray) {
				if(arr1.getBoolean(i) == arr2.getBoolean(i)) {
					match = true	
				}
		
			} else if(arr1 instanceof MWCellArray) {
								
				// compare the string forms of the cell data, ignoring case
				Object o1 = arr1.getCell(i).getData()
				Object o2 = arr2.getCell(i).getData()
				// Cells are compared through the string form of their data, ignoring case, so
				// cells that differ only in letter case count as equal.
				if(o1.toString().equalsIgnoreCase(o2.toString())) {
					match = true
				} else {
					println "check: ${o1} ${o2}"
				}
		
			}
			// This returns at the first mismatch. An MWArray that is not numeric, logical or cell
			// never sets match, so it fails at index 1 unless its first dimension is 0.
			if(match == false) {
				println("arrays differ at index ${i}")
				return false
			}
		}	
		
		return true

	}
	

}
