/*
 * The memcached client libraries a MemcachedRequest can choose between.
 */
package com.talmelio.dataio.cache

enum MemCachedClient {
	SPYMEMCACHED, XMEMCACHED
}
