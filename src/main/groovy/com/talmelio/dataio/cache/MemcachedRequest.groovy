/*
 * Holds memcached settings for a store request: a client library name and a server list string,
 * defaulting to spymemcached and localhost:11211, with a default thread count of 50.
 */
package com.talmelio.dataio.cache

public class MemcachedRequest extends StoreRequestObject {
	private String memachedClient = "spymemcached"
	private String memachedServer = "localhost:11211"
	
	MemcachedRequest(int numberOfThreads=50) {
		super(numberOfThreads)
	}
	
	/**
	 * Any other value, null included, falls back to spymemcached.
	 */
	void loadMemcachedClient(MemCachedClient id) {
		if (id == MemCachedClient.SPYMEMCACHED) {
			memachedClient = "spymemcached"
		} else if (id == MemCachedClient.XMEMCACHED) {
			memachedClient = "xmemcached"
		} else {
			memachedClient = "spymemcached"
		}
	}
	
	void memcachedServerList(String commaSepateredStringOfServer) {
		 memachedServer = commaSepateredStringOfServer
	}
	 
	String getMemcachedServer() { return memachedServer }
	String getMemcachedClient() { return memachedClient }
}
