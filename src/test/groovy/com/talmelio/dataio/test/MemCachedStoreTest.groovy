/*
 * Runs MemCachedStore and KeySplitPartitionedStore against the memcached server on 127.0.0.1:11211.
 */
package com.talmelio.dataio.test

import com.talmelio.dataio.cache.KeySplitPartitionedStore
import com.talmelio.dataio.cache.MemCachedClient
import com.talmelio.dataio.cache.MemCachedStore
import com.talmelio.dataio.cache.MemcachedRequest
import com.talmelio.dataio.cache.StoreType
import com.talmelio.dataio.utils.Configurator
import org.junit.Assert
import org.junit.Test

class MemCachedStoreTest {

	@Test
	void xmemcachedRequestSetGetMultiGetDelete() {
		MemcachedRequest request = new MemcachedRequest(4)
		request.loadMemcachedClient(MemCachedClient.XMEMCACHED)
		request.memcachedServerList("127.0.0.1:11211")
		MemCachedStore store = new MemCachedStore()
		store.init(request)
		// Each run gets a fresh namespace, so keys left over from earlier runs cannot show up.
		String table = "xmem" + System.nanoTime()
		Assert.assertTrue(store.setByteValue(table, "a", "one".bytes))
		store.setStringValue(table, "b", "two")
		Assert.assertArrayEquals("one".bytes, store.getByteValue(table, "a"))
		Assert.assertEquals("two", store.getStringValue(table, "b"))
		// "b" holds a string and "c" is absent, so only "a" appears in the byte result.
		Assert.assertEquals(["a"], store.multiByteGet(table, ["a", "b", "c"]).keySet().toList())
		// An empty key list gives an empty map, not null or an error.
		Assert.assertEquals([:], store.multiByteGet(table, []))
		// The string read keeps "b" and leaves out the absent "c".
		Assert.assertEquals([b: "two"], store.multiStringGet(table, ["b", "c"]))
		store.multiDeleteItems(table, ["a", "b"])
		Assert.assertNull(store.getByteValue(table, "a"))
		Assert.assertNull(store.getStringValue(table, "b"))
		store.dispose()
	}

	@Test
	void partitionedStoreSplitsValuesOverMemcached() {
		KeySplitPartitionedStore pStore = new KeySplitPartitionedStore()
		pStore.init(new Configurator('simopt-adapter.properties').config, StoreType.MEMCACHED)
		pStore.setLimit(4)
		String table = "split" + System.nanoTime()
		byte[] value = "a value longer than four bytes".bytes
		pStore.setByteValueP(table, "k", value)
		// The part count is stored as a 4-byte big-endian int under "k|NUMPARTS". The 30-byte
		// value with a limit of 4 gives ceil(30/4) = 8 parts.
		Assert.assertEquals(8, java.nio.ByteBuffer.wrap(pStore.store.getByteValue(table, "k|NUMPARTS")).getInt())
		Assert.assertArrayEquals(value, pStore.getByteValueP(table, "k"))
		pStore.setStringValueP(table, "s", "text")
		pStore.setDoubleValueP(table, "d", 2.5d)
		Assert.assertEquals("text", pStore.getStringValueP(table, "s"))
		Assert.assertEquals(2.5d, pStore.getDoubleValueP(table, "d"), 0d)
		pStore.multiDeleteItemsP(table, ["k", "s", "d"])
		Assert.assertNull(pStore.getByteValueP(table, "k"))
		// Deleting a split key also removes its parts, for example "k|1".
		Assert.assertNull(pStore.store.getByteValue(table, "k|1"))
		Assert.assertNull(pStore.getDoubleValueP(table, "d"))
		pStore.store.dispose()
	}

	@Test
	void memcachedFailuresAreNotReportedAsSuccess() {
		KeySplitPartitionedStore pStore = new KeySplitPartitionedStore()
		pStore.init(new Configurator('simopt-adapter.properties').config, StoreType.MEMCACHED)
		// A limit above the value size keeps the 1500000-byte value unsplit, so it goes to
		// memcached as one oversized item.
		pStore.setLimit(2000000)
		byte[] tooLarge = new byte[1500000]
		new Random().nextBytes(tooLarge)
		// The test accepts either a false result or an exception, but never a reported success.
		try { Assert.assertFalse(pStore.setByteValueP("big" + System.nanoTime(), "k", tooLarge)) } catch (RuntimeException rejected) {} finally { pStore.store.dispose() }
		MemcachedRequest request = new MemcachedRequest(1)
		request.loadMemcachedClient(MemCachedClient.XMEMCACHED)
		request.memcachedServerList("127.0.0.1:1")
		MemCachedStore unreachable = new MemCachedStore()
		unreachable.init(request)
		// A server list with nothing listening must make a bulk read throw instead of returning an
		// empty map.
		try { unreachable.multiByteGet("t", ["a"]); Assert.fail("no error raised") } catch (RuntimeException expected) {} finally { unreachable.dispose() }
	}

	@Test(expected = RuntimeException)
	void initWithoutServerListFails() {
		// An empty ConfigObject has no server list, so init must fail.
		new MemCachedStore().init(new ConfigObject())
	}
}
