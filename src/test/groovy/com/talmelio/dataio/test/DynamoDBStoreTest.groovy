/*
 * Runs DynamoDBStore and KeySplitPartitionedStore against the local DynamoDB (dynalite) on
 * 127.0.0.1:8000.
 */
package com.talmelio.dataio.test

import com.talmelio.dataio.cache.DynamoDBRequest
import com.talmelio.dataio.cache.DynamoDBStore
import com.talmelio.dataio.cache.KeySplitPartitionedStore
import com.talmelio.dataio.cache.StoreType
import com.talmelio.dataio.utils.Configurator
import org.junit.Assert
import org.junit.Test

class DynamoDBStoreTest {

	@Test
	void storeRoundTripsInBatches() {
		DynamoDBStore store = new DynamoDBStore()
		store.init(new Configurator('simopt-adapter.properties').config)
		// Each run gets a fresh table, so items left over from earlier runs cannot affect the
		// results.
		String table = "ddb" + System.nanoTime()
		store.createIfNotExist(table, "key", 5L, 5L)
		store.setByteValue(table, "b", "bytes".bytes)
		store.setStringValue(table, "s", "text")
		Assert.assertArrayEquals("bytes".bytes, store.getByteValue(table, "b"))
		Assert.assertEquals("text", store.getStringValue(table, "s"))
		// The item was stored as bytes, so reading it as a string gives null.
		Assert.assertNull(store.getStringValue(table, "b"))
		// With the default limits of 12 and 16, these 40 entries need several put batches and
		// several get batches.
		Map<String, byte[]> bytes = (1..40).collectEntries { ["k$it".toString(), "v$it".bytes] }
		store.multiByteSet(table, bytes)
		store.multiStringSet(table, [t1: "one", t2: "two"])
		// The 42 keys include one absent key and one string-valued key, and neither appears in the
		// byte result.
		Map<String, byte[]> read = store.multiByteGet(table, bytes.keySet() + ["absent", "t1"])
		Assert.assertEquals(bytes.keySet(), read.keySet())
		Assert.assertArrayEquals("v17".bytes, read.k17)
		// k1 holds bytes, so the string read leaves it out, just as it leaves out the absent key.
		Assert.assertEquals([t1: "one"], store.multiStringGet(table, ["t1", "k1", "absent"]))
		store.deleteItem(table, "s")
		store.multiDeleteItems(table, bytes.keySet())
		Assert.assertNull(store.getStringValue(table, "s"))
		// After the bulk delete, every key reads as absent, so the map is empty.
		Assert.assertEquals(0, store.multiByteGet(table, bytes.keySet()).size())
		store.deleteTable(table)
		store.dispose()
	}

	@Test
	void partitionedStoreSplitsValuesOverDynamoDB() {
		KeySplitPartitionedStore pStore = new KeySplitPartitionedStore()
		pStore.init(new Configurator('simopt-adapter.properties').config, StoreType.DYNAMODB)
		String table = "split" + System.nanoTime()
		// Null throughputs fall back to the ones from init.
		pStore.store.createIfNotExist(table, "key", null, null)
		pStore.setLimit(3)
		byte[] value = "split over many parts".bytes
		pStore.multiByteSetP(table, [big: value])
		// The 21-byte value exceeds the limit of 3, yet it reads back whole. The absent key "none"
		// is left out of the result.
		Assert.assertArrayEquals(value, pStore.multiByteGetP(table, ["big", "none"]).big)
		pStore.deleteItemP(table, "big")
		Assert.assertNull(pStore.getByteValueP(table, "big"))
		pStore.store.deleteTable(table)
	}

	@Test
	void initFromRequestUsesItsKeysAndEndpoint() {
		// The request supplies its own keys and points the store at the local endpoint.
		DynamoDBRequest request = new DynamoDBRequest("secret", "access", 2)
		request.withDDBEndpoint("http://127.0.0.1:8000")
		DynamoDBStore store = new DynamoDBStore()
		store.init(request)
		store.createIfNotExist("requestTable", "key", 1L, 1L)
		store.setStringValue("requestTable", "a", "b")
		Assert.assertEquals("b", store.getStringValue("requestTable", "a"))
		store.deleteTable("requestTable")
		try {
			// A null key must make initInternal throw before any client is built.
			new DynamoDBStore().init(new DynamoDBRequest(null, "access"))
			Assert.fail("a missing key must fail")
		} catch (RuntimeException expected) {
		}
	}
}
