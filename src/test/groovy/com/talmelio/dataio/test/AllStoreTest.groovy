/*
 * Runs one set of JUnit theories against each StoreAPI implementation returned by data(), so every
 * store is checked the same way. The checks cover single and batch set/get of byte and string
 * values, lookups of absent keys, deletes, and a timed bulk load. Each theory first calls init
 * with the config read from props/config.cfg, then writes and reads under the shared tableName,
 * which is fixed once per class run in setUpBeforeClass. Keys and values come from
 * generateRandomString. After all theories run, tearDownAfterClass deletes the table from any
 * DynamoDBStore held in stores.
 */
package com.talmelio.dataio.test

import com.talmelio.dataio.cache.DynamoDBStore
import com.talmelio.dataio.cache.HashMapStore
import com.talmelio.dataio.cache.MemCachedStore
import com.talmelio.dataio.cache.StoreAPI
import com.talmelio.dataio.utils.Configurator

import org.junit.After
import org.junit.AfterClass
import org.junit.Assert
import org.junit.Before
import org.junit.BeforeClass
import org.junit.experimental.theories.DataPoints
import org.junit.experimental.theories.Theories
import org.junit.experimental.theories.Theory
import org.junit.runner.RunWith

@RunWith(Theories.class)

public class AllStoreTest {
	
	/**
	 * Set once before any theory runs and shared by all of them, so every store and theory writes
	 * under the same name during one class run.
	 */
	private static String tableName
	private static List<String> testKeys
	private static List<String> testValues
	private static List<StoreAPI> stores
	/**
	 * Pool that generateRandomString draws from; its length bounds the random index.
	 */
	private static char[] alpNumericArray = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPWQRSTUVWXYZ0123456789".toCharArray()
	
	/**
	 * Besides supplying the data points, this assigns the static stores list, which is the list
	 * tearDownAfterClass walks.
	 */
	@DataPoints public static StoreAPI[]data() { 
		stores = new ArrayList<StoreAPI>()

		
		stores.add(new HashMapStore())
		stores.add(new MemCachedStore())
		return stores.toArray()
	}
		
	@BeforeClass
	public static void setUpBeforeClass() throws Exception 
	{
		testKeys = new ArrayList<String>()
		testValues = new ArrayList<String>()
		for(int i=0; i<500; i++)
		{
			testKeys.add(generateRandomString(100))
			testValues.add(generateRandomString(2048))
		}
		// The random four-character suffix gives each class run its own table name.
		tableName = "junitTest" + generateRandomString(4)
	}

	@AfterClass
	public static void tearDownAfterClass() throws Exception 
	{
		// Only stores that are DynamoDBStore instances get their table deleted; the other stores
		// are left as they are.
		for (StoreAPI store in stores) {
			if (store instanceof DynamoDBStore) {
				((DynamoDBStore) store).deleteTable(tableName)
			}
		}
	}

	@Before
	public void setUp() throws Exception 
	{
	}

	@After
	public void tearDown() throws Exception 
	{
	}
	
	/**
	 * Builds a string of l characters picked one at a time from alpNumericArray.
	 */
	private static String generateRandomString(int l)
	{
		char[] retString = new char[l]
		for(int i=0; i<l; i++)
		{
			//get the index in array
			int index = Math.random()*alpNumericArray.length
			// Math.random() lies in [0,1), and assigning the product to an int drops the fraction,
			// so the index stays in range. For example, 0.5 times a pool of 63 gives 31.5, which
			// becomes index 31.
			retString[i] = alpNumericArray[index]
		}
		return new String(retString)
	}
	@Theory
	public void testGetByteValue(StoreAPI store) 
	{
		// Every theory reinitialises the store with a fresh Configurator, so no theory depends on
		// another having run first.
		Configurator obj = new Configurator("props/config.cfg")
		store.init(obj.config)
		
		String test1 = "abcd"
		String key1 = "key1"

		store.setByteValue(tableName, key1, test1.getBytes())
		byte[] retvalue1 = store.getByteValue(tableName, key1)
		// Compares byte contents, so the test passes even when the store returns a different array
		// object.
		Assert.assertArrayEquals(retvalue1, test1.getBytes())
	}

	@Theory
	public void testGetStringValue(StoreAPI store) 
	{
		Configurator obj = new Configurator("props/config.cfg")
		store.init(obj.config)

		String test1 = "abcd"
		String key1 = "key1"
		
		store.setStringValue(tableName, key1, test1)
		String retvalue1 = store.getStringValue(tableName,key1)
		Assert.assertEquals(retvalue1, test1)
	}

	@Theory
	public void testSetByteValue(StoreAPI store) 
	{
		Configurator obj = new Configurator("props/config.cfg")
		store.init(obj.config)
		
		String test1 = "abcd"
		String key1 = "key1"

		boolean retValue = store.setByteValue(tableName, key1, test1.getBytes())
		// Only the boolean returned by setByteValue is checked; the value is not read back.
		Assert.assertTrue(retValue)
	}

	@Theory
	public void testSetStringValue(StoreAPI store) 
	{
		Configurator obj = new Configurator("props/config.cfg")
		store.init(obj.config)

		String test1 = "abcd"
		String key1 = "key1"
		
		boolean retValue = store.setStringValue(tableName, key1, test1)
		Assert.assertTrue(retValue)
	}

	@Theory
	public void testMultiByteGet(StoreAPI store) 
	{
		
		Configurator obj = new Configurator("props/config.cfg")
		store.init(obj.config)
	
		List myList = new ArrayList()
		myList.add("key1")
		myList.add("key2")
		myList.add("key3")
	
		Map batchValues = new HashMap()
		batchValues.put(myList.get(0),"val1".getBytes())
		batchValues.put(myList.get(1),"val2".getBytes())
		batchValues.put(myList.get(2),"val3".getBytes())

		// The batch write must finish before multiByteGet so that the read sees all three keys.
		store.multiByteSet(tableName,batchValues)

		Map result = store.multiByteGet(tableName,myList)
		
		Set keys = result.keySet()
		// Fails if the result holds any key that was not requested; the next loop then compares
		// each returned value with the value written for its key.
		keys.each{
			if(!myList.contains(it))
			{
				Assert.fail("The result did not include some keys")
			}			
					
		}
		keys.each {
			if(it == "key1")
			{
				Assert.assertArrayEquals(result.get(it), "val1".getBytes())
			}
			if(it == "key2")
			{
				Assert.assertArrayEquals(result.get(it), "val2".getBytes())
			}
			if(it == "key3")
			{
				Assert.assertArrayEquals(result.get(it), "val3".getBytes())
			}
		}

	}

	@Theory
	public void testMultiStringGet(StoreAPI store) 
	{
		Configurator obj = new Configurator("props/config.cfg")
		store.init(obj.config)
	
		List myList = new ArrayList()
		myList.add("key1")
		myList.add("key2")
		myList.add("key3")
	
		Map stringValues = new HashMap()
		stringValues.put(myList.get(0),"val1")
		stringValues.put(myList.get(1),"val2")
		stringValues.put(myList.get(2),"val3")

		store.multiStringSet(tableName,stringValues)
		// The string variant follows the same write-then-read order as testMultiByteGet.
		Map result = store.multiStringGet(tableName,myList)
		
		Set keys = result.keySet()
		keys.each{
			if(!myList.contains(it))
			{
				Assert.fail("The result did not include some keys")
			}			
					
		}
		keys.each {
			if(it == "key1")
			{
				Assert.assertEquals(result.get(it), "val1")
			}
			if(it == "key2")
			{
				Assert.assertEquals(result.get(it), "val2")
			}
			if(it == "key3")
			{
				Assert.assertEquals(result.get(it), "val3")
			}
		}	
	}

	@Theory
	public void testMultiByteSet(StoreAPI store) 
	{
		Configurator obj = new Configurator("props/config.cfg")
		store.init(obj.config)

		Map batchValues = new HashMap()
		String [] keys = new String[3]
		keys[0] = "key1"
		keys[1] = "key2"
		keys[2] = "key3"
		batchValues.put(keys[0],"val1".getBytes())
		batchValues.put(keys[1],"val2".getBytes())
		batchValues.put(keys[2],"val3".getBytes())

		boolean retValue = store.multiByteSet(tableName,batchValues)
		Assert.assertTrue(retValue)
	}

	@Theory
	public void testMultiStringSet(StoreAPI store) 
	{
		Configurator obj = new Configurator("props/config.cfg")
		store.init(obj.config)
		
		Map batchValues = new HashMap()
		String [] keys = new String[3]
		keys[0] = "key1"
		keys[1] = "key2"
		keys[2] = "key3"
		batchValues.put(keys[0],"val1")
		batchValues.put(keys[1],"val2")
		batchValues.put(keys[2],"val3")

		boolean retValue = store.multiStringSet(tableName,batchValues)
		Assert.assertTrue(retValue)	}

	@Theory
	public void readWriteLargeSetOfKeys(StoreAPI store)
	{
		// Writes and reads 100,000 UUID key/value pairs and prints the time for each phase;
		// nothing is asserted.
		int totalKeys = 100*1000
		Map keysAndValues = new HashMap()
		long startTime = 0
		long endTime = 0
		startTime = Calendar.instance.getTimeInMillis()
		for( int i=0; i<totalKeys; i++)
		{
			keysAndValues.put(UUID.randomUUID().toString(), UUID.randomUUID().toString())
		}
		println "Time taken to create array in ms: ${Calendar.instance.getTimeInMillis() - startTime}"
		
		Configurator obj = new Configurator("props/config.cfg")
		store.init(obj.config)
		
		startTime = Calendar.instance.getTimeInMillis()
		store.multiStringSet(tableName, keysAndValues)
		println "Time taken to store in ms: ${Calendar.instance.getTimeInMillis() - startTime}"
		
		startTime = Calendar.instance.getTimeInMillis()
		// Passes the map's keySet (a Set) rather than a List as the key collection.
		store.multiStringGet(tableName, keysAndValues.keySet())
		println "Time taken to read in ms: ${Calendar.instance.getTimeInMillis() - startTime}"
		
	}
	
	
	@Theory
	public void randomMixTest(StoreAPI store )
	{
		//adding 500 items to the store first
		Configurator obj = new Configurator("props/config.cfg")
		store.init(obj.config)
		
		List keys = new ArrayList()
		List values = new ArrayList()
		// Makes 500 random 100-character keys with 1024-character values. Only the first 400 are
		// stored; the last 100 stay absent.
		for(int i=0; i<500; i++)
		{
			keys.add(generateRandomString(100))
			values.add(generateRandomString(1024))
		}
		//add 200 items to the cache using store cmd
		for(int i=0; i<200; i++)
		{
			store.setStringValue(tableName, keys.get(i), values.get(i))
		}
		
		//add next 200 items using multistore cmd
		List mKList = keys.subList(200, 400)
		// subList returns views, so the batch covers indices 200 through 399 of the original
		// lists.
		List mVList = values.subList(200, 400)
		Map keysAndValues = new HashMap()
		for(int i=0; i<mKList.size(); i++)
		{
			keysAndValues.put(mKList.get(i), mVList.get(i))
		}
		store.multiStringSet(tableName, keysAndValues)
		//verify that cache can return the right values for each single key
		for(int i=1; i<400; i+=20)
		{
			// Samples indices 1, 21, ..., 381 (20 keys), which covers both the single-set range
			// below 200 and the batch range 200 to 399. The comparison ignores case.
			String cacheValue = store.getStringValue(tableName, keys.get(i))
			Assert.assertTrue(cacheValue.equalsIgnoreCase(values.get(i)))
		}
		
		//perform random and invalid keys till 500 and get multiple keys from this set
		List rList = new ArrayList()
		//pull up some valid present keys
		rList.addAll(keys.subList(20, 120))
		rList.addAll(keys.subList(220, 320))
		// Indices 400 to 499 were never stored, so only the 100 keys from 20..119 plus the 100
		// from 220..319 can come back, giving the expected size of 200.
		rList.addAll(keys.subList(400, 500))
	
		Map results = store.multiStringGet(tableName, rList)
		Assert.assertTrue(results.size()==200)
		//validate the results
		results.each{
			// Finds where the returned key sits in the full keys list; -1 means an unexpected key,
			// and it is printed before the assertion.
			int index = keys.indexOf(it.key)
			if(index==-1){
				println "key is"+ it.key +" length is:"+it.key.size()
			}
			Assert.assertTrue(values.get(index).equalsIgnoreCase(it.value))
		}
	}
	
	@Theory
	public void testNonExistingMultiGet(StoreAPI store)
	{
		Configurator obj = new Configurator("props/config.cfg")
		store.init(obj.config)
		
		List keys = new ArrayList()
		for(int i=0; i<50; i++)
		{
			// These keys are 50 characters long, while other theories store 100-character random
			// keys, so they are absent. Both batch reads are expected to return empty maps rather
			// than null.
			keys.add(generateRandomString(50))
		}

		Map byteMap = store.multiByteGet(tableName, keys)
		Map stringMap = store.multiStringGet(tableName, keys)
		Assert.assertTrue(byteMap.size()==0)
		Assert.assertTrue(stringMap.size()==0)
	}
	
	@Theory
	public void testNullOnNonExistingKey(StoreAPI store)
	{
		Configurator obj = new Configurator("props/config.cfg")
		store.init(obj.config)
		String keyNonExist = null

		keyNonExist = generateRandomString(10)
		
		byte[] retValue = store.getByteValue(tableName,keyNonExist)
		String retString = store.getStringValue(tableName,keyNonExist)
		System.out.println("Return byte[] value is:" +retValue)
		System.out.println("Return string value is:" +retString)

		// By Groovy truth, null and an empty array both count as false, so this fails only when a
		// non-empty value comes back; the same holds for the string below.
		if(retValue)
		{
			Assert.fail("return byte[] value is not null")
		}
		if(retString)
		{
			System.out.println("Failing on string")
			Assert.fail("return String is not null")
		}
		
	}
	@Theory
	public void testDeleteItems(StoreAPI store)
	{
		Configurator obj = new Configurator("props/config.cfg")
		store.init(obj.config)
		
		List keys = new ArrayList()
		List values = new ArrayList()
		for(int i=0; i<500; i++)
		{
			keys.add(generateRandomString(100))
			values.add(generateRandomString(1024))
		}		
		
		// The first 250 keys are stored as bytes and the rest as strings, and they are read back
		// below with the matching type.
		for(int i=0; i<500; i++)
		{
			if( i<250)
			{
				store.setByteValue(tableName,keys.get(i),values.get(i).getBytes())
			}
			else
			{
				store.setStringValue(tableName,keys.get(i),values.get(i))
			}
		}
		
		List nonExistingKeys = new ArrayList()
		for(int i=0; i<500; i++)
		{
			// Being 120 characters long, these keys cannot match the stored 100-character keys, so
			// the deletes below must return true even when nothing exists to delete.
			nonExistingKeys.add(generateRandomString(120))
		}
		Assert.assertTrue(store.deleteItem(tableName,nonExistingKeys.get(0))==true)
		//delete non existing keys
		Assert.assertTrue(store.multiDeleteItems(tableName,nonExistingKeys)==true)
		
		int delCount = 0
		//delete every 7th item individually
		for(int i=50; i<250; i+=7)
		{
			// Indices 50, 57, ..., 246 give 29 deletes, and the second loop (300 to 496) gives 29
			// more, so delCount is 58. Neither range overlaps the batch deletes of 0..49 and
			// 250..299.
			store.deleteItem(tableName,keys.get(i))
			delCount++
		}
		for(int i=300; i<500; i+=7)
		{
			store.deleteItem(tableName,keys.get(i))
			delCount++
		}
		
		//now delete some using multidelete
		store.multiDeleteItems(tableName, keys.subList(0, 50))
		store.multiDeleteItems(tableName, keys.subList(250, 300))
		
		Map retBytes =store.multiByteGet(tableName,keys.subList(0, 250))
		Map retStrings = store.multiStringGet(tableName, keys.subList(250, 500))
		
		int totalSize = retBytes.size() + retStrings.size()
		// 500 stored, minus 100 removed by the batch deletes, minus 58 single deletes, leaves 342
		// expected survivors.
		Assert.assertTrue(totalSize == (500-100-delCount))	
		
		retBytes.each{
			int index = keys.indexOf(it.key)
			// Arrays.equals compares contents, because byte arrays do not compare by value with
			// equals.
			if(!Arrays.equals(it.value, values.get(index).getBytes()))
			{
				Assert.fail("returned values didnt match")
			}
		}	
		retStrings.each{
			int index = keys.indexOf(it.key)
			if(!it.value.equals(values.get(index)))
			{
				Assert.fail("returned values didnt match")
			}
		}	
	}
		
}
