/*
 * Holds memcached settings for a store request: a client library name and a server list string,
 * defaulting to spymemcached and localhost:11211, with a default thread count of 50.
 */
package com.talmelio.dataio.cache

public class MemcachedRequest extends StoreRequestObject {
	private String memcachedClient = "spymemcached"
	private String memcachedServer = "localhost:11211"
	
	MemcachedRequest(int numberOfThreads=50) {
		super(numberOfThreads)
	}
	
	/**
	 * Any other value, null included, falls back to spymemcached.
	 */
	void loadMemcachedClient(MemCachedClient id) {
		if (id == MemCachedClient.SPYMEMCACHED) {
			memcachedClient = "spymemcached"
		} else if (id == MemCachedClient.XMEMCACHED) {
			memcachedClient = "xmemcached"
		} else {
			memcachedClient = "spymemcached"
		}
	}
	
	void memcachedServerList(String commaSeparatedStringOfServers) {
		 memcachedServer = commaSeparatedStringOfServers
	}
	 
	String getMemcachedServer() { return memcachedServer }
	String getMemcachedClient() { return memcachedClient }
}
